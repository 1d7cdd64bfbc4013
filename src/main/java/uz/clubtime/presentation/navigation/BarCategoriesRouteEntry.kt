/*
 * Renders the bar categories route by placing the PIN-gated categories content inside Opaque, and
 * shares the same strings and back stack with it.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings

/**
 * BarCategories: StockPinGate orqali Opaque ichida ko'rsatiladi.
 */
internal class BarCategoriesRouteEntry(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>
) : @Composable (BarCategoriesRoute) -> Unit {
    @Composable
    override fun invoke(route: BarCategoriesRoute) {
        // The route argument is not read, so every BarCategoriesRoute renders the same gated body.
        Opaque(content = { BarCategoriesGateContent(strings, backStack)() })
    }
}
