package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

/**
 * Packs range, date period and Long limit into a Triple, in that order, without validation.
 */
private fun rangeWithLimit(
    range: ReportRange,
    period: Pair<LocalDate, LocalDate>,
    limit: Long,
): Triple<ReportRange, Pair<LocalDate, LocalDate>, Long> = Triple(range, period, limit)
