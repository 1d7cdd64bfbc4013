/*
 * Shows the contact screen for a ContactRoute entry inside Opaque and wires its back action to the
 * back stack given at construction.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.ContactScreen

internal class ContactRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (ContactRoute) -> Unit {
    @Composable
    override fun invoke(route: ContactRoute) {
        Opaque {
            // Pops the top entry, but never the last remaining one
            val goBack = remember(backStack) {
                {
                    // Example: a stack of size 3 loses index 2, while a stack of size 1 is left as
                    // is, so back then does nothing.
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            ContactScreen(onBack = goBack)
        }
    }
}
