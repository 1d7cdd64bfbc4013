/*
 * Preview screen for every station-card design. cardDesigns is walked in order, each design is
 * drawn through StationCard in a fixed-width box, and FlowRow wraps the boxes into rows.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.presentation.feature.stations.StationCard
import uz.clubtime.presentation.feature.stations.cardDesigns

/** Each station-card design, drawn as a plain coloured card named by its id. */
@Composable
internal fun CardPreviewContent(backStack: SnapshotStateList<NavKey>) {
    // Back pops only while another entry remains beneath, so the stack is never emptied.
    ScreenFrame(LocalStrings.current.stCardPreview, { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            cardDesigns.forEach { d ->
                Box(Modifier.width(170.dp)) {
                    // A dummy station built from the design id and type OTHER; the click does
                    // nothing.
                    StationCard(Station(d, d, d, StationType.OTHER, 0), d, null, false) {}
                }
            }
        }
    }
}
