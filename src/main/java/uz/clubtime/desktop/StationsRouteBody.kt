/*
 * Lays out the stations grid and, when a station is selected, a fixed-width detail panel to its
 * right. The selection is remembered local state, seeded from a system property. It is mirrored
 * into DesktopKeys so desktop key handling can tell whether the panel is open. Callbacks from the
 * grid and the panel either push routes onto the shared back stack or switch tabs through goTab.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.stations.StationFokusScreen
import uz.clubtime.presentation.feature.stations.StationsScreen
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.StationReservationsRoute
import uz.clubtime.presentation.navigation.StationTypesRoute

/** The stations grid with the selected station's panel beside it (`clubtime.selectStation` preselects one). */
@Composable
internal fun StationsRouteBody(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    // A blank or missing property gives no selection. The property is read only on the first
    // composition.
    var selected by remember { mutableStateOf(System.getProperty("clubtime.selectStation")?.takeIf { it.isNotBlank() }) }
    // Re-runs on each selection change: the previous disposal clears the flag, then the new value
    // sets it. When the screen leaves, the flag ends up false.
    DisposableEffect(selected) {
        DesktopKeys.setStationsPanelOpen(selected != null)
        onDispose { DesktopKeys.setStationsPanelOpen(false) }
    }
    // Built on each recomposition and shared by the grid and the panel, so both switch tabs the
    // same way.
    val dashboard = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) }
    val settings = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) }
    Row(Modifier.fillMaxSize()) {
        // weight(1f) gives the grid all the width the 420 dp panel does not take. selectedId lets
        // the grid mark the chosen station.
        StationsScreen(
            onStationClick = { selected = it },
            onDashboardClick = dashboard,
            onSettingsClick = settings,
            onStationTypesClick = { push(backStack, StationTypesRoute) },
            onNewStationTypeClick = { push(backStack, NewStationTypeRoute) },
            onReservationsClick = { push(backStack, ReservationsRoute()) },
            modifier = Modifier.weight(1f),
            selectedId = selected,
        )
        // Clicking another station changes the panel's stationId. The panel's back button clears
        // the selection, which removes the panel.
        selected?.let { id ->
            StationFokusScreen(
                stationId = id,
                onBack = { selected = null },
                onManualSession = { push(backStack, ManualSessionRoute(it)) },
                onReservationEdit = { push(backStack, it) },
                onStationReservations = { push(backStack, StationReservationsRoute(it)) },
                onDashboard = dashboard,
                onSettings = settings,
                modifier = Modifier.width(420.dp),
            )
        }
    }
}
