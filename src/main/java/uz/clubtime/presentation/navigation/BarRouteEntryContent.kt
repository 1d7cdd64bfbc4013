/*
 * Renders the bar screen for a BarRoute: stock hands a new BarStockRoute to backStack.push, while
 * dashboard and settings set tabSwitched to true, then currentTab to their tab.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarScreen

internal class BarRouteEntryContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke(route: BarRoute) = Opaque {
    // remember(backStack) rebuilds this lambda only when a different list instance arrives, giving
    // BarScreen a stable callback.
    val onStockClick = remember(backStack) { { backStack.push(BarStockRoute()) } }
    val onDashboardClick = remember {
        { tabSwitched.value = true; currentTab.value = BottomTab.DASHBOARD }
    }
    val onSettingsClick = remember {
        { tabSwitched.value = true; currentTab.value = BottomTab.SETTINGS }
    }
    BarScreen(onStockClick, onDashboardClick, onSettingsClick)
    }
}
