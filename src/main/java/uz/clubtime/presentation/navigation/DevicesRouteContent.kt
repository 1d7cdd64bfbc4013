/*
 * Shows the devices screen for a DevicesRoute entry inside Opaque and passes it a back callback
 * that edits the back stack supplied to the constructor.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.DevicesScreen

internal class DevicesRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (DevicesRoute) -> Unit {
    @Composable
    override fun invoke(route: DevicesRoute) {
        Opaque {
            // Pops the top entry, but never the last remaining one
            val goBack = remember(backStack) {
                {
                    // The lambda is remembered per backStack instance, so recompositions reuse it.
                    // With size 2 it removes index 1, and with size 1 nothing changes.
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            DevicesScreen(onBack = goBack)
        }
    }
}
