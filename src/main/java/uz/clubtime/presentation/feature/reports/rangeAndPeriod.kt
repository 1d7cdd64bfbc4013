/*
 * Bundles a report range and its date period into one nested Pair, unchanged.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReportRange

private fun rangeAndPeriod(
    range: ReportRange,
    period: Pair<LocalDate, LocalDate>,
): Pair<ReportRange, Pair<LocalDate, LocalDate>> = range to period
