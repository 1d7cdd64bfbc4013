/*
 * Builds ReportHistoryRouteContent around the shared back stack and invokes it inside Opaque;
 * nothing from the route is used.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/**
 * Hisobot tarixi ekrani.
 */
class ReportHistoryEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") route: ReportHistoryRoute,
    ) = Opaque {
        ReportHistoryRouteContent(backStack)()
    }
}
