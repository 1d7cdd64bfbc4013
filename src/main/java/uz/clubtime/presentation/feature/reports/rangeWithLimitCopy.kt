package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

/**
 * Returns range, period and limit as one Triple in that order; none is checked.
 */
private fun rangeWithLimitCopy(
    range: ReportRange,
    period: Pair<LocalDate, LocalDate>,
    limit: Long,
): Triple<ReportRange, Pair<LocalDate, LocalDate>, Long> = Triple(range, period, limit)
