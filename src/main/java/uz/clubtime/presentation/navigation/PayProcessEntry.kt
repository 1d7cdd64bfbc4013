/*
 * Shows the pay-process screen inside Opaque; PayProcessContent returns a composable for this
 * route and stack, which is invoked at once.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
fun PayProcessEntry(key: PayProcessRoute, backStack: SnapshotStateList<NavKey>) {
    Opaque {
        PayProcessContent(key = key, backStack = backStack)()
    }
}
