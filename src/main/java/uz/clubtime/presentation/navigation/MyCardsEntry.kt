/*
 * Renders the card list screen for a MyCardsRoute. Its back action pops one entry from the shared
 * back stack, and its add-card action pushes AddCardRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.MyCardsScreen

internal class MyCardsEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: MyCardsRoute) {
        Opaque {
            // The size check never pops the root entry, so on a stack of one this does nothing.
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            val onAddCard = remember(backStack) { { push(backStack, AddCardRoute) } }
            MyCardsScreen(onBack = onBack, onAddCard = onAddCard)
        }
    }
}
