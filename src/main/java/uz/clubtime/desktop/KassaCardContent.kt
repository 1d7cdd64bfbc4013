/*
 * Shows the recorded cash total from the reports state as a money-formatted KPI card in the plain
 * text colour.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsState

internal class KassaCardContent(
    private val s: Strings,
    private val colors: AppColorPalette,
    private val reports: State<ReportsState>,
) {
    /**
     * Reading reports.value during composition subscribes to that State, so a new report state
     * redraws the card.
     */
    @Composable
    operator fun invoke(m: Modifier) = DeskKpiCard(
        title    = s.cashToday,
        value    = formatMoney(reports.value.shiftData.recordedTotal),
        color    = colors.text,
        modifier = m,
    )
}
