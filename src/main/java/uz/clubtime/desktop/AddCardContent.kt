/*
 * Renders AddCardScreen as a back-stack entry, with both back and close popping the top entry of
 * the shared back stack while always leaving the last remaining entry in place.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AddCardScreen

internal class AddCardContent(private val backStack: SnapshotStateList<NavKey>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AddCardScreen(
            onBack = remember(backStack) {
                {
                    // The size check keeps the root entry: a stack [A, B] becomes [A], while [A]
                    // stays unchanged.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
            onClose = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
        )
    }
}
