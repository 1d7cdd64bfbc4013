package uz.clubtime.presentation.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.abs
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.data.remote.api.TimeClubApi

private const val CLOCK_TOLERANCE_MS = 5 * 60_000L

/** At start: a dialog when the device clock is off the backend's by more than five minutes. */
@Composable
fun ClockGuardHost() {
    val api = koinInject<TimeClubApi>()
    var offMinutes by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(Unit) {
        val diff = runCatching { api.serverTime().now - System.currentTimeMillis() }.getOrNull() ?: return@LaunchedEffect
        if (abs(diff) > CLOCK_TOLERANCE_MS) offMinutes = abs(diff) / 60_000
    }
    val minutes = offMinutes ?: return
    val s = LocalStrings.current
    AlertDialog(
        onDismissRequest = { offMinutes = null },
        confirmButton = { TextButton(onClick = { offMinutes = null }) { Text(s.ok) } },
        title = { Text(s.clockWrongTitle) },
        text = { Text(s.clockWrongBody(minutes)) },
    )
}
