/*
 * Turns a StationReservationsRoute key into page content by building a StationReservationsContent
 * from that key and the shared back stack, then invoking it inside OpaquePage on each composition.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.StationReservationsRoute

internal class StationReservationsEntry(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (StationReservationsRoute) -> Unit {
    @Composable
    override fun invoke(key: StationReservationsRoute) {
        OpaquePage { StationReservationsContent(key, backStack)() }
    }
}
