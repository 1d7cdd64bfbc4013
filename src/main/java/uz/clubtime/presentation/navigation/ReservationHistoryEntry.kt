package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationHistoryScreen

/**
 * Entry for [ReservationHistoryRoute]. Back pops to the previous screen.
 */
@Suppress("FunctionName")
fun EntryProviderScope<NavKey>.ReservationHistoryEntry(backStack: SnapshotStateList<NavKey>) =
    entry<ReservationHistoryRoute> {
        // Unlike the other entries, the content gets the back stack itself rather than callbacks.
        Opaque { ReservationHistoryContent(backStack) }
    }

/**
 * Reservation history screen; the entry wraps it in Opaque.
 */
@Composable
fun ReservationHistoryContent(backStack: SnapshotStateList<NavKey>) {
    // Back does nothing when this is the only entry, so the stack always keeps at least
    // one route.
    ReservationHistoryScreen(
        onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
    )
}
