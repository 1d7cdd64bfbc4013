/*
 * Shows the shift's live total from the reports state as a money-formatted KPI card, drawn by
 * invoking the instance.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsState

internal class OchiqCardContent(
    private val s: Strings,
    private val colors: AppColorPalette,
    private val reports: State<ReportsState>,
) {
    /**
     * The approaching colour is used for both the value and the accent. The State is read during
     * composition, so updates redraw the card.
     */
    @Composable
    operator fun invoke(m: Modifier) = DeskKpiCard(
        title    = s.openNow,
        value    = formatMoney(reports.value.shiftData.liveTotal),
        color    = colors.approaching,
        modifier = m,
        accent   = colors.approaching,
    )
}
