/*
 * Renders the bar route's content: it wraps the bar screen in Opaque and turns the screen's three
 * callbacks into navigation. Stock opens a new route on the shared back stack, while dashboard and
 * settings switch bottom tabs through the shared tab states.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab

/**
 * Holds the back stack and both tab states only to hand them to push and goTab. The route itself
 * carries no data used here.
 */
internal class BarRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") route: BarRoute) {
        Opaque {
            DesktopBarScreen(
                onOpenStock = { push(backStack, BarStockRoute()) },
                onOpenDashboard = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) },
                onOpenSettings = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
            )
        }
    }
}
