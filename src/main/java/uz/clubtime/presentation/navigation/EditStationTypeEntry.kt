package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
fun EditStationTypeEntry(
    key: EditStationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        val prefix = key.prefix
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        // Without a detail screen underneath, a rename only closes the editor.
        val onRenamed = remember(backStack) {
            { newPrefix: String ->
                // Close the editor; if a detail screen lies underneath, replace it
                // with one for the new prefix.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                // Checked after the editor is popped, so this is the screen beneath it. Example:
                // [List, Type(a), Edit(a)] with prefix b becomes [List, Type(b)].
                if (backStack.lastOrNull() is StationTypeRoute) {
                    backStack.removeAt(backStack.lastIndex)
                    push(backStack, StationTypeRoute(newPrefix))
                }
            }
        }
        EditStationTypeHost(
            prefix = prefix,
            onBack = onBack,
            onRenamed = onRenamed,
        )
    }
}
