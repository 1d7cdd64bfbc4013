/*
 * Shows the Tuya setup screen for a route key, wrapped in Opaque, with the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

class TuyaSetupEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: TuyaSetupRoute) {
        Opaque {
            // The key is passed on so the setup screen can read its step.
            TuyaSetupOpaqueContent(key, backStack)()
        }
    }
}
