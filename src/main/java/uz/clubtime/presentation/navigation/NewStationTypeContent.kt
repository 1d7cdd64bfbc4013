/*
 * Builds the back-stack callbacks for the new-station-type screen and passes them to
 * NewStationTypeHost, which changes the shared SnapshotStateList so that navigation recomposes.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
fun NewStationTypeContent(backStack: SnapshotStateList<NavKey>) {
    // Pops only while more than one entry remains, so the root key is never removed and a stack of
    // one is left as it is.
    val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
    // Replaces the current top entry with the newly created type's screen
    val onType = remember(backStack) {
        { prefix: String ->
            if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex)
            push(backStack, StationTypeRoute(prefix)); Unit
        }
    }
    NewStationTypeHost(onBack = onBack, onCreated = onType)
}
