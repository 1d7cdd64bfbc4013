/*
 * Displays the station-type editor inside Opaque and gives it two back-stack callbacks: one
 * removes the editor entry, and the other removes it and, when a StationTypeRoute lies beneath,
 * replaces that entry with one for the renamed prefix.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.StationTypeRoute

@Composable
internal fun EditStationTypeRouteContent(
    key: EditStationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        val onBack: () -> Unit = remember(backStack) {
            {
                // Removing only while more than one entry exists keeps the bottom destination in
                // place.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            }
        }
        val onRenamed: (String) -> Unit = remember(backStack) {
            { newPrefix ->
                // Remove EditStationTypeRoute before adding StationTypeRoute.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                // Replace the old StationTypeRoute below (if any) with one for the new prefix.
                if (backStack.lastOrNull() is StationTypeRoute) {
                    // Renaming a to b: [X, StationTypeRoute(a), EditStationTypeRoute(a)] becomes
                    // [X] here, then [X, StationTypeRoute(b)] after the push.
                    backStack.removeAt(backStack.lastIndex)
                    push(backStack, StationTypeRoute(newPrefix))
                }
            }
        }
        EditStationTypeHost(key.prefix, onBack, onRenamed)
    }
}
