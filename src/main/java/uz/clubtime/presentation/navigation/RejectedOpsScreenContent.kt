/*
 * Shows RejectedOpsScreen, with a back callback that edits the shared SnapshotStateList back
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.sync.RejectedOpsScreen

@ConsistentCopyVisibility
internal data class RejectedOpsScreenContent internal constructor(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Back pops the top entry but never the root one.
        RejectedOpsScreen(onBack = {
            if (backStack.size > 1) {
                // Removing at lastIndex drops the newest entry, and composables that read this
                // snapshot list see the change.
                backStack.removeAt(backStack.lastIndex)
            }
        })
    }
}
