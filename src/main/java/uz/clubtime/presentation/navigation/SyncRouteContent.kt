/*
 * Shows the sync route as SyncScreen. Going back removes the top key of backStack, and rejected
 * operations open by pushing RejectedOpsRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.sync.SyncScreen

internal class SyncRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (SyncRoute) -> Unit {
    private val invoke: @Composable (SyncRoute) -> Unit = { _ ->
        Opaque {
            // Back does nothing when only one key remains, so this screen never empties the stack.
            SyncScreen(
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onRejectedOps = { backStack.push(RejectedOpsRoute) },
            )
        }
    }

    @Composable
    override operator fun invoke(route: SyncRoute) {
        invoke.invoke(route)
    }
}
