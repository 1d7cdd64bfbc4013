/*
 * Maps a BarReportRoute key to its screen by invoking a fresh BarReportRouteContent, built with
 * the same back stack, inside Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

class BarReportRouteEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: BarReportRoute) {
        Opaque { BarReportRouteContent(backStack)() }
    }
}
