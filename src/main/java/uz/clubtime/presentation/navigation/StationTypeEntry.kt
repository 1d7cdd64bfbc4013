/*
 * Shows a station-type detail screen for the route's prefix; its back action pops the shared
 * stack, and its edit action pushes an editor route.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.StationTypeDetailScreen

@Composable
fun StationTypeEntry(
    key: StationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        val prefix = key.prefix
        // A one-entry stack is left as is.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        // The editor opens for the prefix the screen passes in, which need not be this route's
        // key.
        val onRequestEdit = remember(backStack) {
            { typePrefix: String ->
                push(backStack, EditStationTypeRoute(typePrefix))
            }
        }
        StationTypeDetailScreen(
            typePrefix = prefix,
            onBack = onBack,
            onRequestEdit = onRequestEdit,
        )
    }
}
