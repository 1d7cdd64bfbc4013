package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

internal class SyncRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (SyncRoute) -> Unit {
    /**
     * The route argument is ignored, so every SyncRoute renders the same content, built only from
     * the shared back stack.
     */
    private val invoke: @Composable (SyncRoute) -> Unit = { _ ->
        Opaque(content = rememberComposableLambda(1543497180, tracked = true, OpaqueContent(backStack)))
    }

    @Composable
    override operator fun invoke(arg0: SyncRoute) {
        invoke.invoke(arg0)
    }
}
