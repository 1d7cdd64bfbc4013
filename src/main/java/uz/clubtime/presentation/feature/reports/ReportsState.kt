package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.WorkShift

/**
 * Defaults open both the main and bar tabs on today, with no custom dates, empty lists and no
 * further pages. All fields are vals, so each update produces a new state via copy().
 */
data class ReportsState(
    // Selected report period.
    val range: ReportRange = ReportRange.TODAY,
    val customStart: LocalDate? = null,
    val customEnd: LocalDate? = null,
    val rangeData: ReportData = ReportData(),
    val shiftData: ReportData = ReportData(),
    val shifts: List<WorkShift> = emptyList(),
    val shiftsHasMore: Boolean = false,
    // "Bar" tab — its own period, separate from range/customStart/customEnd
    // above.
    val barRange: ReportRange = ReportRange.TODAY,
    val barCustomStart: LocalDate? = null,
    val barCustomEnd: LocalDate? = null,
    val barData: ReportData = ReportData(),
    // Session history.
    val logs: List<SessionLog> = emptyList(),
    val logsHasMore: Boolean = false,
    // Bar sales, one row per receipt. Paginated like history/shifts.
    val receipts: List<BarReceipt> = emptyList(),
    val receiptsHasMore: Boolean = false,
    val exportOpen: Boolean = false,
    val exporting: Boolean = false,
    val notifyReady: Boolean? = null, // null = not checked yet
)
