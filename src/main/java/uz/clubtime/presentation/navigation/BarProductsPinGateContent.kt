/*
 * Shows the bar product list with two callbacks. Back pops the top entry only while more than one
 * remains, and a product click pushes a BarProductRoute built from the clicked id onto the same
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarProductsScreen

internal class BarProductsPinGateContent(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        // This is keyed on backStack like onBack, so BarProductsScreen gets the same lambda across
        // recompositions until the list instance changes.
        val onProductClick = remember(backStack) {
            {
                    id: String ->
                push(backStack, BarProductRoute(id))
            }
        }
        BarProductsScreen(onBack, onProductClick = onProductClick)
    }
}
