/*
 * Renders a RejectedOpsRoute entry by handing Opaque a RejectedOpsScreenContent built on the
 * shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@ConsistentCopyVisibility
internal data class RejectedOpsRouteContent internal constructor(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (RejectedOpsRoute) -> Unit {
    /**
     * Kept as a body property, so equality and hashing depend on backStack alone.
     */
    private val invoke: @Composable (RejectedOpsRoute) -> Unit = {
        Opaque { RejectedOpsScreenContent(backStack)() }
    }

    @Composable
    override operator fun invoke(route: RejectedOpsRoute) {
        invoke.invoke(route)
    }
}
