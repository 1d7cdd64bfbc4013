/*
 * Shows station occupancy as a KPI card, drawn by invoking the instance with a modifier.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.Station

internal class BandlikCardContent(
    private val s: Strings,
    private val busy: Int,
    private val stations: List<Station>,
    private val colors: AppColorPalette,
) {
    /**
     * With 3 busy of 10 stations the value is "3 / 10" and the subtitle is "7" plus the free
     * label. The value takes the free colour once any station is busy.
     */
    @Composable
    operator fun invoke(m: Modifier) = DeskKpiCard(
        title    = s.occupancy,
        value    = "$busy / ${stations.size}",
        color    = if (busy > 0) colors.free else colors.text,
        modifier = m,
        subtitle = "${stations.size - busy} ${s.freeCount}",
    )
}
