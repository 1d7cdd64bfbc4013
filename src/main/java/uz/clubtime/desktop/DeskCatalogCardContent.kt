/*
 * Sums up one station group for a catalog card. It counts busy and free stations and adds up the
 * recorded and currently open amounts.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.feature.stations.StationGroup

internal class DeskCatalogCardContent(
    private val g: StationGroup,
    private val recordedByStation: Map<String, Long>,
    private val compute: ComputeBillUseCase,
    private val now: Instant,
) {
    @Composable
    operator fun invoke(m: Modifier) = DeskCatalogCard(
        type     = g.type,
        prefix   = g.prefix,
        busy     = g.stations.count { it.session != null },
        free     = g.count - g.stations.count { it.session != null },
        recorded = g.stations.sumOf { recordedByStation[it.id] ?: 0L },
        open     = g.stations.sumOf {
            // Only stations with a session add to the open sum, each billed up to the captured now
            // instant. The others add 0.
            it.session?.let { s -> compute(it, s, now).total } ?: 0L
        },
        modifier = m,
    )
}
