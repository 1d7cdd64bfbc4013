package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.sync.SyncScreen

@Composable
internal fun SyncRouteContent(backStack: SnapshotStateList<NavKey>) {
    // Back never removes the last remaining entry; with only one entry it does nothing.
    SyncScreen(
        onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        onRejectedOps = { backStack.push(RejectedOpsRoute) },
    )
}
