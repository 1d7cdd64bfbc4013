/*
 * Maps the desktop bar routes onto the shared bar screens and forwards every callback unchanged.
 * The stock screen gets the default Modifier. The PIN-gated stock entry builds its content from
 * the route key and the back stack, then invokes that content at once.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarScreen
import uz.clubtime.presentation.feature.bar.BarStockScreen
import uz.clubtime.presentation.navigation.BarStockRoute

// The desktop names of the bar screens; the screens are the phone's.

@Composable
internal fun DesktopBarScreen(onOpenStock: () -> Unit, onOpenDashboard: () -> Unit, onOpenSettings: () -> Unit) =
    BarScreen(onOpenStock, onOpenDashboard, onOpenSettings)

/**
 * Arguments follow BarStockScreen's order, with Modifier inserted as its second parameter. sort is
 * passed through as is, null included.
 */
@Composable
internal fun DesktopBarStockScreen(
    onBackToBar: () -> Unit,
    sort: String?,
    onOpenProducts: () -> Unit,
    onOpenMoves: () -> Unit,
    onOpenProduct: (String) -> Unit,
) = BarStockScreen(onBackToBar, Modifier, sort, onOpenProducts, onOpenMoves, onOpenProduct)

/** The stock screen behind [BarStockEntry]'s PIN gate. */
@Composable
internal fun stockPinContent(key: BarStockRoute, backStack: SnapshotStateList<NavKey>) =
    BarStockRouteContent(key, backStack)()
