/*
 * Shows the help screen for a HelpRoute inside Opaque and gives it a back action that pops the
 * shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.settings.HelpScreen

/**
 * Yordam ekrani.
 */
class HelpEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: HelpRoute) = Opaque {
        // The lambda is remembered per backStack instance, and the size check keeps the last
        // entry, so back on a one-entry stack does nothing.
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        HelpScreen(onBack = onBack)
    }
}
