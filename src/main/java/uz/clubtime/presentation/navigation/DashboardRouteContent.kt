/*
 * Renders the dashboard destination by running DashboardScreenGate inside Opaque. It passes on the
 * back stack and the same MutableState objects for the current bottom tab and the tab-switched
 * flag, so changes made through them reach every other holder.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

internal class DashboardRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitchedState: MutableState<Boolean>,
    private val currentTabState: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke(route: DashboardRoute) {
        Opaque { DashboardScreenGate(backStack, tabSwitchedState, currentTabState)() }
    }
}
