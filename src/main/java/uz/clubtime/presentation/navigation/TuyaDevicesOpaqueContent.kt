/*
 * Hosts the Tuya devices screen and gives it a back action that removes the top entry of the
 * shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.tuya.TuyaDevicesScreen

class TuyaDevicesOpaqueContent(
    private val backStack: SnapshotStateList<NavKey>,
) {
    /**
     * For example, the stack [root, devices] becomes [root] after back, while a stack holding only
     * [root] stays as it is; remember keyed on backStack keeps the same lambda until a different
     * list is passed.
     */
    @Composable
    operator fun invoke() {
        // Pops the top entry, keeping the root on the stack.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        TuyaDevicesScreen(onBack)
    }
}
