/*
 * Connects the station-types list to navigation by giving it callbacks that pop back, open a type
 * by its prefix, or open the new-type form.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.StationTypesScreen

@Composable
fun StationTypesEntry(route: StationTypesRoute, backStack: SnapshotStateList<NavKey>) {
    Opaque {
        // Each lambda is remembered per backStack, so the screen receives the same instances
        // across recompositions.
        val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
        // The prefix that the screen reports becomes the key of the pushed StationTypeRoute.
        val onType = remember(backStack) { { prefix: String -> push(backStack, StationTypeRoute(prefix)); Unit } }
        val onNew  = remember(backStack) { { push(backStack, NewStationTypeRoute); Unit } }
        StationTypesScreen(onBack = onBack, onOpenType = onType, onOpenNew = onNew)
    }
}
