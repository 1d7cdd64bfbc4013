/*
 * Renders a bar product route by placing BarProductRouteContent inside Opaque, and passes it the
 * strings, the back stack and the route itself.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings

/**
 * Opaque: BarProduct body opaque'ga suriladi ([BarProductRouteContent]).
 */
internal class BarProductRouteEntry(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>
) : @Composable (BarProductRoute) -> Unit {
    @Composable
    override fun invoke(route: BarProductRoute) {
        // A fresh BarProductRouteContent is built with the current route each time Opaque runs the
        // content lambda.
        Opaque(content = { BarProductRouteContent(strings, backStack, route)() })
    }
}
