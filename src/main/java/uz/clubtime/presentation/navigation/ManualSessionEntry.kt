/*
 * Shows the manual-session screen for the route's station id and pops the shared back stack's top
 * entry when it asks to go back.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.ManualSessionScreen

@Composable
fun ManualSessionEntry(
    key: ManualSessionRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        val stationId = key.stationId
        // Back leaves a one-entry stack untouched, so the stack is never emptied.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        ManualSessionScreen(
            stationId = stationId,
            onBack = onBack,
        )
    }
}
