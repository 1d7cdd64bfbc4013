/*
 * Renders the bar stock screen for one BarStockRoute key and maps its callbacks onto the shared
 * back stack. The key's sort is passed straight to the screen, and each open callback stacks a new
 * route on top.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarStockRoute

internal class BarStockRouteContent(
    private val key: BarStockRoute,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        DesktopBarStockScreen(
            onBackToBar = { if (backStack.size > 1) backStack.removeLastOrNull() },
            sort = key.sort,
            onOpenProducts = { push(backStack, BarProductsRoute) },
            onOpenMoves = { push(backStack, BarCategoriesRoute) },
            onOpenProduct = { barProductId -> backStack.openProduct(barProductId) },
        )
    }
    /**
     * Wraps the clicked id in a BarProductRoute before pushing it onto this back stack.
     */
    private fun SnapshotStateList<NavKey>.openProduct(barProductId: String) {
        push(this, BarProductRoute(barProductId))
    }
}
