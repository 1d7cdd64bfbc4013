/*
 * Shows the shifts screen inside Opaque; the route is ignored, and the only navigation offered is
 * back.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.reports.ShiftsScreen

/**
 * Smenalar ekrani.
 */
class ShiftsEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") route: ShiftsRoute,
    ) = Opaque {
        // With two entries, back removes the top one and leaves one; with a single entry, the size
        // check skips removal and the stack stays unchanged.
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        ShiftsScreen(onBack = onBack)
    }
}
