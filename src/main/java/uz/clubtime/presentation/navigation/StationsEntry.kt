/*
 * Registers the Stations destination, whose screen callbacks either push a new route onto the
 * shared back stack or hand the shared tab flag and current tab to goTab for the Dashboard and
 * Settings tabs. Since all navigation acts on state the caller owns, the host must read the same
 * back stack and tab states it passes in.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.stations.StationsScreen

/**
 * Stations screen. Drills into Station Fokus, station types and reservations,
 * and switches to the Dashboard or Settings tab.
 */
fun EntryProviderScope<NavKey>.StationsEntry(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>
) {

    // The content ignores the route key's value; any StationsRoute shows the same screen.
    entry<StationsRoute> {
        Opaque {
            // Each callback is remembered so recomposition keeps the same lambda; the back-stack
            // ones are rebuilt only when another list instance arrives, and each reservations
            // click pushes a newly built ReservationsRoute().
            StationsScreen(
                onStationClick = remember(backStack) {
                    { stationId -> backStack.push(StationFokusRoute(stationId)) }
                },
                onDashboardClick = remember {
                    { tabSwitched.goTab(currentTab, BottomTab.DASHBOARD) }
                },
                onSettingsClick = remember {
                    { tabSwitched.goTab(currentTab, BottomTab.SETTINGS) }
                },
                onStationTypesClick = remember(backStack) {
                    { backStack.push(StationTypesRoute) }
                },
                onNewStationTypeClick = remember(backStack) {
                    { backStack.push(NewStationTypeRoute) }
                },
                onReservationsClick = remember(backStack) {
                    { backStack.push(ReservationsRoute()) }
                }
            )
        }
    }
}
