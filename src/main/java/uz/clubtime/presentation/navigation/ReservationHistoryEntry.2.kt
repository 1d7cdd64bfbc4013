package uz.clubtime.presentation.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey

/**
 * Reservation history screen, wrapped in Opaque.
 */
fun EntryProviderScope<NavKey>.ReservationHistoryEntry(backStack: SnapshotStateList<NavKey>) {

    entry<ReservationHistoryRoute> {
        // Unlike the other entries, the content gets the back stack itself rather than callbacks.
        Opaque { ReservationHistoryContent(backStack) }
    }
}
