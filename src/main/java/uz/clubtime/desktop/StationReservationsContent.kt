/*
 * Shows StationReservationsScreen for the station id in a StationReservationsRoute key. Back pops
 * the top back-stack entry unless it is the only one, and editing passes the chosen
 * ReservationEditRoute to push.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.StationReservationsScreen
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.StationReservationsRoute

internal class StationReservationsContent(
    private val key: StationReservationsRoute,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both callbacks are remembered against backStack, so recomposition reuses them until a
        // different list instance is supplied.
        StationReservationsScreen(
            stationId = key.stationId,
            onBack = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
            onEdit = remember(backStack) {
                { route: ReservationEditRoute -> push(backStack, route) }
            },
        )
    }
}
