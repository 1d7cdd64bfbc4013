/*
 * Shows the reservations for the station id held in StationReservationsRoute. It connects the
 * screen's back and edit callbacks to the shared back stack held by this class.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.StationReservationsScreen

/**
 * Reservations for a station.
 * Editing a reservation pushes [ReservationEditRoute].
 */
class StationReservationsEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: StationReservationsRoute) {
        Opaque {
            val stationId = key.stationId
            val onBack = remember(backStack) {
                {
                    // Back is ignored when only one key remains, so the root entry is never
                    // removed.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            }
            // The screen supplies a ready ReservationEditRoute, and this lambda only forwards it
            // to push with the stack. It is rebuilt only when a different backStack instance
            // arrives.
            val onEditReservation = remember(backStack) { { r: ReservationEditRoute -> push(backStack, r) } }

            StationReservationsScreen(
                stationId = stationId,
                onBack = onBack,
                onEdit = onEditReservation,
            )
        }
    }
}
