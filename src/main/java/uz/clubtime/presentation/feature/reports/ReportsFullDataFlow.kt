/*
 * Builds the full report stream for one window from six live sources. The first five feed
 * ReportInputs: the sales report, products, stations, voided logs and manual logs. That result
 * then meets the expenses for the same window in ReportsWindowCombiner. Any source changing
 * produces a new ReportData.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

internal suspend fun FlowCollector<ReportData>.emitFullReports(
    viewModel: ReportsViewModel,
    pair: Pair<ReportRange, Pair<LocalDate, LocalDate>>,
) {
    val w = reportWindow(pair.first, pair.second.first, pair.second.second)
    // The typed combine overloads stop at five flows, so the first five are grouped before
    // expenses join as the sixth.
    emitAll(
        combine(
            combine(
                viewModel.sales.observeReport(w.start, w.endExclusive, w.prevStart),
                viewModel.productRepo.observeProducts(),
                viewModel.stationRepo.observeStations(),
                viewModel.sessionLogs.observeVoided(w.start, w.endExclusive),
                viewModel.sessionLogs.observeManual(w.start, w.endExclusive),
                ::ReportInputs,
            ),
            viewModel.expenses.observeRange(w.start, w.endExclusive),
            ReportsWindowCombiner(viewModel, w),
        )
    )
}
