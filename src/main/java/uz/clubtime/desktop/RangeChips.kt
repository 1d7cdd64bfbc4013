/*
 * Selection is read from state.value.range on each recomposition, so the highlighted chip follows
 * the view model. The four preset chips send SetRange; the custom chip sends nothing and only
 * raises the caller-owned showCustom flag.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsState
import uz.clubtime.presentation.feature.reports.ReportsViewModel

/**
 * The report period picker row (desktop). The first four chips map to a
 * [ReportRange] preset; the last one opens the custom range picker and is
 * highlighted whenever the custom range is active.
 */
@Composable
internal fun RangeChips(
    s: Strings,
    vm: ReportsViewModel,
    state: State<ReportsState>,
    showCustom: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // At most one preset chip is selected, since each compares the single range value with a
        // different enum constant; while CUSTOM is active none of the four is.
        DeskRangeChip(s.rangeToday, state.value.range == ReportRange.TODAY) {
            vm.onEvent(ReportsEvent.SetRange(ReportRange.TODAY))
        }
        DeskRangeChip(s.rangeWeek, state.value.range == ReportRange.WEEK) {
            vm.onEvent(ReportsEvent.SetRange(ReportRange.WEEK))
        }
        DeskRangeChip(s.rangeMonth, state.value.range == ReportRange.MONTH) {
            vm.onEvent(ReportsEvent.SetRange(ReportRange.MONTH))
        }
        DeskRangeChip(s.rangeAll, state.value.range == ReportRange.ALL) {
            vm.onEvent(ReportsEvent.SetRange(ReportRange.ALL))
        }
        // Clicking while CUSTOM is already active still reopens the picker, because the click
        // always sets showCustom to true rather than toggling it.
        DeskRangeChip(s.rangeCustom, state.value.range == ReportRange.CUSTOM, Icons.Filled.CalendarMonth) {
            showCustom.value = true
        }
    }
}
