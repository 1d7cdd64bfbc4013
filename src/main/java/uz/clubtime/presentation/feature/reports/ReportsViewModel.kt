/*
 * Builds the reports screen state from local sales, shift, session-log and category data, and
 * talks to the remote API only to sync stations and to send an export. Selected ranges and page
 * limits live in MutableStateFlows. Each flow, or combination of flows, is fed through
 * flatMapLatest into a report builder whose result fills one state field, so a new selection
 * cancels the build still running. onEvent is the only code that changes these flows. It also
 * copies range choices into the injected filter, which the constructor reads, so a new instance
 * given the same filter opens on the same ranges.
 */
package uz.clubtime.presentation.feature.reports

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

class ReportsViewModel(
    internal val sales: SaleLocalDataSource,
    internal val productRepo: ProductRepository,
    internal val stationRepo: StationRepository,
    internal val sessionLogs: SessionLogLocalDataSource,
    private val shiftManager: ShiftManager,
    private val workShiftLocal: WorkShiftLocalDataSource,
    internal val expenses: ExpenseRepository,
    private val filter: ReportFilter,
    private val api: TimeClubApi,
) : MviViewModel<ReportsState, ReportsEvent>(
    ReportsState(
        range = filter.range, customStart = filter.start, customEnd = filter.end,
        barRange = filter.barRange, barCustomStart = filter.barStart, barCustomEnd = filter.barEnd,
    ),
) {

    private val rangeFlow = MutableStateFlow(filter.range)
    /**
     * Start and end are kept as one pair, so a custom range changes both in a single emission;
     * either side falls back to today() when the filter has none.
     */
    private val customFlow = MutableStateFlow((filter.start ?: today()) to (filter.end ?: today()))

    private val barRangeFlow = MutableStateFlow(filter.barRange)
    private val barCustomFlow = MutableStateFlow((filter.barStart ?: today()) to (filter.barEnd ?: today()))

    /**
     * Limits only grow by their page size on LoadMore events; history and receipts drop back to
     * the first page through resetPaging.
     */
    private val historyLimitFlow = MutableStateFlow(HISTORY_PAGE)
    /**
     * shiftsHasMore is list.size >= limit, so with a limit of 40 and exactly 40 stored shifts it
     * stays true, and one more load returns nothing new.
     */
    private val shiftsLimitFlow = MutableStateFlow(SHIFTS_PAGE)
    private val receiptRowsLimitFlow = MutableStateFlow(RECEIPT_ROWS_PAGE)

    /**
     * Updated by the category collector below rather than kept in state; it stays an empty list
     * until the repository first emits.
     */
    internal var barCategories = emptyList<BarCategory>()

    init {
        productRepo.observeCategories().collectWhileObserved { barCategories = it }
        // Covers sales from the open shift's start onward, with no upper bound, so sales added
        // later in the shift are included. With no open shift, shiftData is an empty report.
        shiftManager.startedAt
            .flatMapLatest { startedAt ->
                flow { emitLatestReport(this@ReportsViewModel, startedAt?.let { Instant.fromEpochMilliseconds(it) }) }
            }
            .collectWhileObserved { data -> setState { copy(shiftData = data) } }
        // Смены — постранично.
        shiftsLimitFlow
            .flatMapLatest { limit -> workShiftLocal.observeAll(limit).map { it to limit } }
            .collectWhileObserved { (list, lim) ->
                setState { copy(shifts = list, shiftsHasMore = list.size >= lim) }
            }
        // The general report and the bar report run the same emitFullReports builder on separate
        // flows and land in rangeData and barData respectively.
        combine(rangeFlow, customFlow) { r, c -> r to c }
            .flatMapLatest { (r, custom) ->
                flow { emitFullReports(this@ReportsViewModel, r to custom) }
            }
            .collectWhileObserved { data -> setState { copy(rangeData = data) } }
        combine(barRangeFlow, barCustomFlow) { r, c -> r to c }
            .flatMapLatest { (r, custom) ->
                flow { emitFullReports(this@ReportsViewModel, r to custom) }
            }
            .collectWhileObserved { data -> setState { copy(barData = data) } }
        // Session logs rebuild when the bar range or the history limit changes; the builder yields
        // logs plus a hidden count, and any hidden entries mean more can be loaded.
        combine(barRangeFlow, barCustomFlow, historyLimitFlow) { r, c, lim -> Triple(r, c, lim) }
            .flatMapLatest { flow { emitSessionLogReports(this@ReportsViewModel, it) } }
            .collectWhileObserved { (logs, hidden) ->
                setState { copy(logs = logs, logsHasMore = hidden > 0) }
            }
        // Receipts follow the bar range too, and the builder reports directly whether rows remain
        // beyond the current limit.
        combine(barRangeFlow, barCustomFlow, receiptRowsLimitFlow) { r, c, lim -> Triple(r, c, lim) }
            .flatMapLatest { flow { emitBarReceiptReports(this@ReportsViewModel, it) } }
            .collectWhileObserved { (list, more) ->
                setState { copy(receipts = list, receiptsHasMore = more) }
            }
        viewModelScope.launch {
            // офлайн — покажем то, что уже есть локально
            runCatching { stationRepo.sync() }
        }
    }

    override fun onEvent(event: ReportsEvent) {
        when (event) {
            is ReportsEvent.SetRange -> {
                rangeFlow.value = event.range
                filter.range = event.range
                setState { copy(range = event.range) }
            }
            is ReportsEvent.SetCustomRange -> {
                // Reversed dates are swapped, so picking the 10th as start and the 5th as end
                // stores the 5th to the 10th.
                val (a, b) = if (event.start <= event.end) {
                    event.start to event.end
                } else {
                    event.end to event.start
                }
                // Setting range and dates one after the other can make combine emit twice;
                // flatMapLatest cancels the first build, so only the final pair is reported.
                rangeFlow.value = ReportRange.CUSTOM
                customFlow.value = a to b
                filter.range = ReportRange.CUSTOM
                filter.start = a
                filter.end = b
                setState { copy(range = ReportRange.CUSTOM, customStart = a, customEnd = b) }
            }
            // Opening the bar report starts history and receipts at their first page again; the
            // shifts limit is kept.
            ReportsEvent.OpenBarReport -> resetPaging()
            is ReportsEvent.SetBarRange -> {
                barRangeFlow.value = event.range
                filter.barRange = event.range
                // A new bar range restarts logs and receipts from the first page instead of
                // keeping a limit grown under the old range.
                resetPaging()
                setState { copy(barRange = event.range) }
            }
            is ReportsEvent.SetBarCustomRange -> {
                val (a, b) = if (event.start <= event.end) {
                    event.start to event.end
                } else {
                    event.end to event.start
                }
                barRangeFlow.value = ReportRange.CUSTOM
                barCustomFlow.value = a to b
                filter.barRange = ReportRange.CUSTOM
                filter.barStart = a
                filter.barEnd = b
                resetPaging()
                setState {
                    copy(barRange = ReportRange.CUSTOM, barCustomStart = a, barCustomEnd = b)
                }
            }
            // Each load adds one page to the current value, so history limits go 60, 120, 180.
            ReportsEvent.LoadMoreHistory -> historyLimitFlow.value += HISTORY_PAGE
            ReportsEvent.LoadMoreShifts -> shiftsLimitFlow.value += SHIFTS_PAGE
            ReportsEvent.LoadMoreReceipts -> receiptRowsLimitFlow.value += RECEIPT_ROWS_PAGE
            ReportsEvent.OpenExport -> {
                setState { copy(exportOpen = true) }
                viewModelScope.launch {
                    // A failed status call leaves notifyReady null. Otherwise it is true only when
                    // sending is enabled and there is a deliverable target or a live connection:
                    // enabled with deliverable 0 and connected false gives false.
                    val st = runCatching { api.getNotifyStatus() }.getOrNull()
                    setState {
                        copy(notifyReady = st?.let { s -> s.enabled && (s.deliverable > 0 || s.connected) })
                    }
                }
            }
            ReportsEvent.CloseExport -> setState { copy(exportOpen = false) }
            is ReportsEvent.SendExport -> {
                if (current.exporting) return  // защита от двойной отправки
                viewModelScope.launch {
                    setState { copy(exporting = true) }
                    val sent = runCatching {
                        // Each attempt sends a fresh id from newId() along with the "report" tag.
                        api.notifyEvent(event.text, "report", newId())
                    }.isSuccess
                    // При успехе — закрываем; при сбое — лист остаётся открытым для повтора.
                    setState { copy(exporting = false, exportOpen = !sent) }
                    notify(if (sent) UserMessage.REPORT_SENT else UserMessage.NO_INTERNET)
                }
            }
        }
    }

    /**
     * Only the bar-range lists are reset; the shifts list does not depend on the bar range.
     */
    private fun resetPaging() {
        historyLimitFlow.value = HISTORY_PAGE
        receiptRowsLimitFlow.value = RECEIPT_ROWS_PAGE
    }

    /**
     * Page sizes are Long because they are passed as query limits, as in observeAll(limit).
     */
    private companion object {
        const val HISTORY_PAGE = 60L
        const val SHIFTS_PAGE = 40L
        const val RECEIPT_ROWS_PAGE = 200L
    }
}
