package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncRunner

/** At start: claims control when free and runs the start sync; then refreshes the control state now and then. */
@Composable
fun ControlClaimHost() {
    val control = koinInject<ControlManager>()
    val sync = koinInject<SyncRunner>()
    LaunchedEffect(Unit) {
        control.claim()
        sync.run()
        while (true) {
            delay(15_000)
            control.fetchStatus()
        }
    }
}
