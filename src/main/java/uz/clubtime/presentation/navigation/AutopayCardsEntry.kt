/*
 * Shows the autopay card picker for the plan code and promo carried by AutopayCardsRoute. It maps
 * the picker's back, add-card and done actions onto changes to the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AutopayCardSelectScreen

class AutopayCardsEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(key: AutopayCardsRoute) {
        Opaque {
            val planCode = key.planCode
            val promo = key.promo
            val onBack = remember(backStack) {
                {
                    // Back removes only the top key and never the last remaining one.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            }
            // Add card passes AddCardRoute to push together with this same stack.
            val onAddCard = remember(backStack) { { push(backStack, AddCardRoute) } }
            val onBackToRoot = remember(backStack) {
                {
                    // Pops until one key is left; for example, a stack of four loses its top three
                    // and keeps only the root. The explicit Unit makes Unit the lambda's result.
                    while (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    Unit
                }
            }

            AutopayCardSelectScreen(
                planCode = planCode,
                promo = promo,
                onBack = onBack,
                onAddCard = onAddCard,
                onDone = onBackToRoot,
            )
        }
    }
}
