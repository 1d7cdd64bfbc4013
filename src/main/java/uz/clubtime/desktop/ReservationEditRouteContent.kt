/*
 * Shows ReservationEditScreen for the given route inside OpaquePage, with a back callback that
 * removes the top back-stack entry.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationEditScreen
import uz.clubtime.presentation.navigation.ReservationEditRoute

@Composable
internal fun ReservationEditRouteContent(
    key: ReservationEditRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    OpaquePage {
        ReservationEditScreen(
            route = key,
            onBack = remember(backStack) {
                {
                    // The size check never removes the last remaining entry, so the bottom
                    // destination stays.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
        )
    }
}
