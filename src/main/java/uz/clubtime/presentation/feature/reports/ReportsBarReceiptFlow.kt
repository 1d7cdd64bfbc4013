/*
 * Streams capped bar receipt rows for one report window, re-emitting whenever bar sales in that
 * window or the product list change. The triple's range and two dates go through reportWindow. The
 * window's start and exclusive end bound the sales query.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

internal suspend fun FlowCollector<Pair<List<BarReceipt>, Boolean>>.emitBarReceiptReports(
    viewModel: ReportsViewModel,
    triple: Triple<ReportRange, Pair<LocalDate, LocalDate>, Long>,
) {
    val lim = triple.third
    val w = reportWindow(triple.first, triple.second.first, triple.second.second)
    // The sales query gets a limit of lim + 1 while ReportsBarCombiner gets lim, so the combiner
    // can see one row past the cap.
    emitAll(
        combine(
            viewModel.sales.observeBarBetween(
                from = w.start,
                toExclusive = w.endExclusive,
                limit = lim + 1L
            ),
            viewModel.productRepo.observeProducts(),
            ReportsBarCombiner(lim)
        )
    )
}
