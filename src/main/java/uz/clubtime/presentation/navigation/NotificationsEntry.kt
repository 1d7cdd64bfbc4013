package uz.clubtime.presentation.navigation

import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.notifications.NotificationsScreen

/**
 * Notifications list. Tapping a notification opens Station Fokus; back pops the
 * stack unless it is the last entry. Wrapped in Opaque.
 */
fun EntryProviderScope<NavKey>.NotificationsEntry(backStack: SnapshotStateList<NavKey>) {

    entry<NotificationsRoute> {
        Opaque {
            NotificationsScreen(
                onStationClick = remember(backStack) {
                    { stationId -> backStack.push(StationFokusRoute(stationId)) }
                },
                onBackClick = remember(backStack) {
                    {
                        // The guard keeps the last entry, since popping it would leave the back
                        // stack empty with nothing to show.
                        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                        // The explicit Unit makes the lambda return Unit whether or not the if
                        // branch runs.
                        Unit
                    }
                }
            )
        }
    }
}
