/*
 * Shows the Tuya settings screen for a TuyaRoute entry inside Opaque and gives it three callbacks,
 * each acting on the back stack given at construction. One pops while more than one entry remains,
 * and the other two call push with a setup route or the devices route.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.tuya.TuyaScreen

internal class TuyaRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (TuyaRoute) -> Unit {
    @Composable
    override fun invoke(route: TuyaRoute) {
        Opaque {
            // Pops the top entry, but never the last remaining one
            val goBack = remember(backStack) {
                {
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            // The step number from the screen goes unchanged into TuyaSetupRoute; for example,
            // next = 2 gives TuyaSetupRoute(2).
            val onStepNext = remember(backStack) {
                { next: Int -> push(backStack, TuyaSetupRoute(next)) }
            }
            val onOpenDevices = remember(backStack) {
                { push(backStack, TuyaDevicesRoute) }
            }
            TuyaScreen(
                onBack = goBack,
                onStepNext = onStepNext,
                onOpenDevices = onOpenDevices,
            )
        }
    }
}
