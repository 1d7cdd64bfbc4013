/*
 * Lists the actions the reports screen can send: choosing a preset or custom start/end period for
 * the main and the bar report, opening the bar report, loading further pages of history, shifts
 * and receipts, and opening, closing or sending the text export.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate

import uz.clubtime.domain.model.ReportRange

sealed interface ReportsEvent {
    data class SetRange(val range: ReportRange) : ReportsEvent
    data class SetCustomRange(val start: LocalDate, val end: LocalDate) : ReportsEvent
    data object OpenBarReport : ReportsEvent
    data class SetBarRange(val range: ReportRange) : ReportsEvent
    data class SetBarCustomRange(val start: LocalDate, val end: LocalDate) : ReportsEvent
    data object LoadMoreHistory : ReportsEvent
    data object LoadMoreShifts : ReportsEvent
    data object LoadMoreReceipts : ReportsEvent
    /** Открыть экспорт отчёта. */
    data object OpenExport : ReportsEvent
    /** Закрыть экспорт без отправки. */
    data object CloseExport : ReportsEvent
    /** Отправить готовый текст отчёта. */
    data class SendExport(val text: String) : ReportsEvent
}
