/*
 * Renders the add-card screen for an AddCardRoute, wiring its back and close actions to pop the
 * shared back stack held by this class.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AddCardScreen

class AddCardEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: AddCardRoute) {
        Opaque {
            val onBack = remember(backStack) {
                {
                    // Both handlers remove the top key only while more than one entry remains, so
                    // with one entry left the tap does nothing.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            }
            // Remembered with backStack as key, so it is rebuilt only for another list.
            val onClose = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            }

            AddCardScreen(
                onBack = onBack,
                onClose = onClose,
            )
        }
    }
}
