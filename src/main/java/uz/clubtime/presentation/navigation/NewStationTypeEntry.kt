/*
 * Shows the new-station-type content inside Opaque and hands it the same back stack every entry
 * here shares.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
fun NewStationTypeEntry(
    route: NewStationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        NewStationTypeContent(backStack)
    }
}
