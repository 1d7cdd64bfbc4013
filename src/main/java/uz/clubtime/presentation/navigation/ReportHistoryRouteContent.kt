/*
 * Builds the report history screen and supplies a back handler that removes the last key from the
 * shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.ReportHistoryScreen

/** Hisobotlar tarixi ekrani. */
class ReportHistoryRouteContent(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke() {
        // Remembering keyed on backStack keeps one callback instance while the list stays the
        // same.
        val onBack = remember(backStack) {
            {
                // With only one key left, back does nothing, so the root stays on the stack.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
                Unit
            }
        }

        ReportHistoryScreen(onBack = onBack)
    }
}
