/*
 * Shows AutopayCardSelectScreen for the plan code and promo carried by an AutopayCardsRoute key.
 * Back pops one entry, adding a card passes AddCardRoute to push with the shared back stack, and
 * finishing unwinds the stack to its root.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AutopayCardSelectScreen
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute

internal class AutopayCardSelectContent(
    private val key: AutopayCardsRoute,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each callback is remembered against backStack, so recomposition reuses it until a
        // different list instance is passed in.
        AutopayCardSelectScreen(
            planCode = key.planCode,
            promo = key.promo,
            onBack = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
            onAddCard = remember(backStack) {
                {
                    push(backStack, AddCardRoute)
                }
            },
            onDone = remember(backStack) {
                {
                    // Pops every entry above the root one.
                    while (backStack.size > 1) {
                        // For a four-entry stack this runs three times; on a single-entry stack it
                        // never runs.
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            },
        )
    }
}
