/*
 * Builds a report from already-loaded sales, product, station and session-log data. Bar categories
 * come from the view model, and the window decides whether today counts.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Station

internal fun computeReportData(
    model: ReportsViewModel,
    window: ReportWindow,
    agg: SalesAggregate,
    products: List<Product>,
    stations: List<Station>,
    voided: List<VoidedAgg>,
    manual: List<VoidedAgg>,
): ReportData =
    runCatching {
        // Any exception thrown while computing gives an empty ReportData instead of propagating.
        // No expense-by-pay-method totals are passed here.
        computeReport(
            agg = agg,
            products = products,
            stations = stations,
            barCategories = model.barCategories,
            includeToday = window.includesNow,
            voided = voided,
            manual = manual,
        )
    }.getOrElse { ReportData() }
