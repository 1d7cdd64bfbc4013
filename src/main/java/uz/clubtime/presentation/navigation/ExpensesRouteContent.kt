/*
 * Renders the expenses screen and wires its back callback to the back stack passed in from
 * navigation.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.expenses.ExpensesScreen

/**
 * Xarajatlar ekrani; orqaga — back stack'ning oxirgi elementini olib tashlaydi.
 */
class ExpensesRouteContent(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke() {
        // Keyed on backStack, so ExpensesScreen receives the same lambda across recompositions.
        val onBack = remember(backStack) {
            {
                // For example, a stack of size 3 drops to 2, while a stack of size 1 is left
                // unchanged and is never emptied.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
                Unit
            }
        }
        ExpensesScreen(onBack = onBack)
    }
}
