/*
 * Builds a report from a ReportInputs snapshot and expenses summed per payment method.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.Expense

internal fun computeReportWithWindow(
    model: ReportsViewModel,
    window: ReportWindow,
    inputs: ReportInputs,
    expenses: List<Expense>,
): ReportData =
    runCatching {
        // Whether today counts comes from window.includesNow. A throw here, including from
        // sumByPayMethod, yields an empty ReportData.
        computeReport(
            agg = inputs.agg,
            products = inputs.products,
            stations = inputs.stations,
            barCategories = model.barCategories,
            includeToday = window.includesNow,
            voided = inputs.voided,
            manual = inputs.manual,
            expenseByPayMethod = sumByPayMethod(expenses),
        )
    }.getOrElse { ReportData() }
