package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.Instant

/**
 * Emits the report for the window starting at [start], or an empty report
 * when there is no start.
 */
internal suspend fun FlowCollector<ReportData>.emitLatestReport(
    model: ReportsViewModel,
    start: Instant?,
) {
    val flow =
        if (start == null) {
            // A null start emits one empty report and completes.
            flowOf(ReportData())
        } else {
            // Open-ended window: the end bound is the far future.

            // Snapshot of agg, products, stations, voided and manual.
            val base =
                combine(
                    model.sales.observeReport(start, Instant.DISTANT_FUTURE, start),
                    model.productRepo.observeProducts(),
                    model.stationRepo.observeStations(),
                    model.sessionLogs.observeVoided(start, Instant.DISTANT_FUTURE),
                    model.sessionLogs.observeManual(start, Instant.DISTANT_FUTURE),
                ) { agg, products, stations, voided, manual ->
                    ReportInputs(agg, products, stations, voided, manual)
                }
            // The typed combine overloads take at most five flows, so the sixth source, expenses,
            // joins in a second combine. Nothing is emitted until every source has emitted once,
            // and then any source's update recomputes the report.
            combine(
                base,
                model.expenses.observeRange(start, Instant.DISTANT_FUTURE),
            ) { inputs, expenses ->
                computeReportWithPayMethods(model, inputs, expenses)
            }
        }
    // Suspends for as long as the chosen flow keeps emitting.
    emitAll(flow)
}
