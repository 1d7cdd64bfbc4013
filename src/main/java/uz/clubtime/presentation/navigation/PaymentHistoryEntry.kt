/*
 * Wires the payment-history screen to the shared back stack: back pops the top entry and the cards
 * action pushes MyCardsRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.settings.PaymentHistoryScreen

@Composable
fun PaymentHistoryEntry(route: PaymentHistoryRoute, backStack: SnapshotStateList<NavKey>) {
    Opaque {
        val onBack = remember(backStack) {
            {
                // Skipped when only one entry remains, so the stack is never emptied.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                Unit
            }
        }
        val onMyCards = remember(backStack) { { push(backStack, MyCardsRoute); Unit } }
        PaymentHistoryScreen(onBack = onBack, onMyCards = onMyCards)
    }
}
