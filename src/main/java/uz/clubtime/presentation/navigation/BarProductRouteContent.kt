package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings

/** The product detail behind the stock PIN gate, as [BarProductRouteEntry] hands it to Opaque. */
internal class BarProductRouteContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
    private val route: BarProductRoute,
) : @Composable () -> Unit {
    @Composable override fun invoke() = BarProductDetailPinGate(strings, backStack, route)()
}
