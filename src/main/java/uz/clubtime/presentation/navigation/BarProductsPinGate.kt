/*
 * Puts the bar product list behind StockPinGate, titled with the localized products title. The
 * gate gets a back action that pops the top entry while more than one remains, and its content
 * renders BarProductsPinGateContent on the same back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate

internal class BarProductsPinGate(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        val productsTitle = strings.productsTitle
        // The lambda is remembered per backStack instance, so recompositions reuse it and a new
        // one is made only when a different list is passed in.
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        StockPinGate(
            productsTitle,
            onBack,
            { BarProductsPinGateContent(backStack)() },
        )
    }
}
