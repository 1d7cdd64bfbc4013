/*
 * Shows the Tuya devices screen for its route, wrapped in Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

class TuyaDevicesEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(route: TuyaDevicesRoute) {
        Opaque {
            // A new content object is built on each recomposition and holds only the shared back
            // stack.
            TuyaDevicesOpaqueContent(backStack)()
        }
    }
}
