/*
 * Streams session logs in one report window, trimmed to the limit, paired with how many rows fell
 * beyond it. Each time the query emits, the list is cut and the count recomputed.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionLog

internal suspend fun FlowCollector<Pair<List<SessionLog>, Long>>.emitSessionLogReports(
    viewModel: ReportsViewModel,
    triple: Triple<ReportRange, Pair<LocalDate, LocalDate>, Long>,
) {
    // lim must be non-negative, because take throws on a negative count.
    val lim = triple.third
    val w = reportWindow(triple.first, triple.second.first, triple.second.second)
    emitAll(
        viewModel.sessionLogs.observeBetween(w.start, w.endExclusive, lim)
            .map { sessions ->
                val limited = sessions.take(lim.toInt())
                // With lim 50 and 63 rows, 50 are kept and 13 is reported. With 20 rows, all 20
                // are kept and 0 is reported.
                limited to (sessions.size - limited.size).coerceAtLeast(0).toLong()
            }
    )
}
