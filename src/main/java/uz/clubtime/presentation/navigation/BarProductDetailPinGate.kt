/*
 * Puts the product detail view behind StockPinGate, titled with the localized products title. The
 * gate gets the same pop-one-entry back action, and its content lambda renders a
 * BarProductDetailContent for the same route and back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate

internal class BarProductDetailPinGate(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
    private val key: BarProductRoute,
) {
    @Composable
    operator fun invoke() {
        val productsTitle = strings.productsTitle
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        // A new BarProductDetailContent is built each time the content lambda runs. That is cheap,
        // because it holds only the key and the backStack reference.
        StockPinGate(productsTitle, onBack, { BarProductDetailContent(key, backStack)() })
    }
}
