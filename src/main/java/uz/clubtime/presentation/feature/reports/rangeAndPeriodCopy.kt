package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

/**
 * Returns the range and date period together as a Pair, with no checks on either.
 */
private fun rangeAndPeriodCopy(
    range: ReportRange,
    period: Pair<LocalDate, LocalDate>,
): Pair<ReportRange, Pair<LocalDate, LocalDate>> = range to period
