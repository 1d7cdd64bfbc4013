/*
 * Shows the reservations of the station named by the route, with back wired to pop the shared
 * stack and edit wired to push a ReservationEditRoute onto it.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.reservations.ReservationsScreen

/**
 * Stansiya bronlari ekrani.
 */
class ReservationsEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: ReservationsRoute) = Opaque {
        val stationId = route.stationId
        // Pops only while more than one entry remains, so the root screen is never removed.
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        // Keyed on backStack, so the same lambda is kept across recompositions until the stack
        // instance changes.
        val onEdit = remember(backStack) {
            { editRoute: ReservationEditRoute -> backStack.push(editRoute) }
        }
        ReservationsScreen(
            stationId = stationId,
            onBack = onBack,
            onEdit = onEdit,
        )
    }
}
