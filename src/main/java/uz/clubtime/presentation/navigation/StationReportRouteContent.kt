/*
 * Shows the station report screen with a back action that pops the shared back stack but never
 * removes its last remaining key.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.StationReportScreen

class StationReportRouteContent(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke() {
        val onBack = remember(backStack) {
            {
                // A single-key stack stays as is, so back at the root has no effect here.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
                Unit
            }
        }

        StationReportScreen(onBack = onBack)
    }
}
