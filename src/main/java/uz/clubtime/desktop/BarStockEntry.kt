/*
 * Shows a BarStockRoute screen. Inside Opaque, StockPinGate gets the stock-mode string and a back
 * callback, and its content lambda calls stockPinContent with the same route and the shared back
 * stack.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.navigation.BarStockRoute

// Bar stock entry behind a PIN gate; back pops the top entry but never the root.
internal class BarStockEntry(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (BarStockRoute) -> Unit {
    @Composable override fun invoke(key: BarStockRoute) {
        Opaque {
            // Keyed on backStack, the callback keeps one instance across recompositions and is
            // rebuilt only when a different list is passed.
            val popBack = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            }
            StockPinGate(
                strings.modeStock,
                popBack,
            ) { stockPinContent(key, backStack) }
        }
    }
}
