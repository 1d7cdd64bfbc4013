/*
 * Produces sales-focused ReportData for one window. It combines the sales report, products,
 * stations, voided logs and manual logs in a single five-flow combine. ReportsSalesCombiner gets
 * each set of latest values, and the stream re-emits when any input changes.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

internal suspend fun FlowCollector<ReportData>.emitSalesReports(
    viewModel: ReportsViewModel,
    pair: Pair<ReportRange, Pair<LocalDate, LocalDate>>,
) {
    // prevStart is passed only to observeReport. The session-log queries cover just start up to
    // the exclusive end.
    val w = reportWindow(pair.first, pair.second.first, pair.second.second)
    emitAll(
        combine(
            viewModel.sales.observeReport(w.start, w.endExclusive, w.prevStart),
            viewModel.productRepo.observeProducts(),
            viewModel.stationRepo.observeStations(),
            viewModel.sessionLogs.observeVoided(w.start, w.endExclusive),
            viewModel.sessionLogs.observeManual(w.start, w.endExclusive),
            ReportsSalesCombiner(viewModel, w),
        )
    )
}
