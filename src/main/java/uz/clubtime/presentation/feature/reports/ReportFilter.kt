/*
 * Holds mutable period filters for the reports: a preset range with optional custom start and end
 * for the main report, and a separate set for the bar report, both starting at TODAY.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate

import uz.clubtime.domain.model.ReportRange

class ReportFilter {
    var range: ReportRange = ReportRange.TODAY
    var start: LocalDate? = null
    var end: LocalDate? = null

    var barRange: ReportRange = ReportRange.TODAY
    var barStart: LocalDate? = null
    var barEnd: LocalDate? = null
}
