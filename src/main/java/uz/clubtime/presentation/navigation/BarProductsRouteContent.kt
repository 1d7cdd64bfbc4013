/*
 * Renders the bar products destination by running BarProductsPinGate inside Opaque, built from the
 * held strings and back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings

internal class BarProductsRouteContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(route: BarProductsRoute) {
        Opaque { BarProductsPinGate(strings, backStack)() }
    }
}
