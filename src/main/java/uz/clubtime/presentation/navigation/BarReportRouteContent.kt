/*
 * Renders the bar report screen with a back action that pops the top key of the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.BarReportScreen

class BarReportRouteContent(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke() {
        // Remembered with backStack as key, so recomposition reuses one lambda until a different
        // list is passed.
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
                // Ends the lambda with Unit so its type is () -> Unit, whatever removeAt returns.
                Unit
            }
        }

        BarReportScreen(onBack = onBack)
    }
}
