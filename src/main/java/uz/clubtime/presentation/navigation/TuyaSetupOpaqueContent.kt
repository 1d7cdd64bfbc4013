/*
 * Hosts the Tuya setup screen and passes it the route's step and two callbacks, one for going back
 * and one for after a space is connected. Both callbacks remove the top entry of the shared back
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.tuya.TuyaSetupScreen

class TuyaSetupOpaqueContent(
    private val key: TuyaSetupRoute,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        // Both callbacks pop the top entry, keeping the root on the stack.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        // This is remembered per back stack like onBack, so its identity stays stable across
        // recompositions.
        val onSpaceConnected = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        // The arguments are positional: the step first, then the back callback, then the
        // space-connected callback.
        TuyaSetupScreen(
            key.step,
            onBack,
            onSpaceConnected,
        )
    }
}
