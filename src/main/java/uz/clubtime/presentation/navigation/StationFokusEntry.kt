/*
 * Registers the entry that renders StationFokusScreen for a StationFokusRoute, wiring its
 * callbacks to the shared back stack and tab state. Stack callbacks add routes built from the
 * station id, or the route the screen passes in; tab callbacks hand both state holders to goTab
 * with a fixed BottomTab.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.stations.StationFokusScreen

/**
 * Entry for [StationFokusRoute]. Manual session, reservation edit and station
 * reservations are pushed onto the back stack; dashboard and settings switch
 * the current tab.
 */
@Suppress("FunctionName")
fun EntryProviderScope<NavKey>.StationFokusEntry(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) = entry<StationFokusRoute> { route ->
    Opaque {
        // onBack leaves a single remaining key in place, so the stack never empties.
        StationFokusScreen(
            stationId = route.stationId,

            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },

            onManualSession = { id -> backStack.push(ManualSessionRoute(id)) },
            onReservationEdit = { r -> backStack.push(r) },
            onStationReservations = { id -> backStack.push(StationReservationsRoute(id)) },

            onDashboard = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) },
            onSettings = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
        )
    }
}
