package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.feature.bar.BarStockScreen

/** Bar stock entry, shown behind the stock PIN gate; it pushes the products,
 *  categories and product detail routes.
 */
internal class BarStockEntryContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: BarStockRoute) = Opaque {
    val tabTitle = strings.modeStock
    // Pops only while more than one entry remains on the stack.
    val onTabExit = remember(backStack) {
        { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
    }
    StockPinGate(tabTitle, onTabExit) {
        val sort = key.sort
        // Same guard as onTabExit: a sole stock route is never removed, so back there does nothing
        // instead of emptying the stack.
        val pop = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        val onProductsClick = remember(backStack) { { backStack.push(BarProductsRoute) } }
        val onCategoriesClick = remember(backStack) { { backStack.push(BarCategoriesRoute) } }
        // The id goes straight into BarProductRoute. These callbacks are keyed on backStack, so a
        // new list instance rebuilds them.
        val onProductClick = remember(backStack) { { id: String -> backStack.push(BarProductRoute(id)) } }
        BarStockScreen(pop, Modifier, sort, onProductsClick, onCategoriesClick, onProductClick)
    }
    }
}
