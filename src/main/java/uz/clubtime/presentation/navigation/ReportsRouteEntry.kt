/*
 * Routes a ReportsRoute key to ReportsContent, built with the shared back stack and invoked inside
 * Opaque; the route parameter itself goes unused.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/** ReportsRoute uchun entry. */
class ReportsRouteEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(route: ReportsRoute) {
        Opaque { ReportsContent(backStack)() }
    }
}
