/*
 * Shows DesktopStationTypeDetailScreen for the route's prefix inside Opaque, with a back callback
 * that removes the top entry and an edit callback that pushes an EditStationTypeRoute for the
 * prefix it receives.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.StationTypeRoute

@Composable
internal fun StationTypeRouteContent(
    key: StationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        val onBack: () -> Unit = remember(backStack) {
            {
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            }
        }
        // Remembered per backStack instance, so the screen gets the same lambda across
        // recompositions.
        val onEdit: (String) -> Unit = remember(backStack) {
            { p -> push(backStack, EditStationTypeRoute(p)) }
        }
        DesktopStationTypeDetailScreen(key.prefix, onBack, onEdit)
    }
}
