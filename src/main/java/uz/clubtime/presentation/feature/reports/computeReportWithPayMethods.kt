/*
 * Turns a ReportInputs snapshot plus expenses into a report, with expenses summed per payment
 * method.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.Expense

// Falls back to an empty ReportData if computeReport throws.
internal fun computeReportWithPayMethods(
    model: ReportsViewModel,
    inputs: ReportInputs,
    expenses: List<Expense>,
): ReportData =
    runCatching {
        // includeToday is fixed to true, which suits the open-ended range emitLatestReport
        // observes. sumByPayMethod also runs inside runCatching, so its failures fall back too.
        computeReport(
            agg = inputs.agg,
            products = inputs.products,
            stations = inputs.stations,
            barCategories = model.barCategories,
            includeToday = true,
            voided = inputs.voided,
            manual = inputs.manual,
            expenseByPayMethod = sumByPayMethod(expenses),
        )
    }.getOrElse { ReportData() }
