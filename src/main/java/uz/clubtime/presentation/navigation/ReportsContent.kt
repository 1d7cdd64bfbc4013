/*
 * Shows the reports hub and wires each of its six open actions to push a fixed route key onto the
 * shared back stack. Each report screen then opens as a new entry above reports.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.ReportsScreen

internal class ReportsContent(private val backStack: SnapshotStateList<NavKey>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Each callback is remembered with backStack as its key, so ReportsScreen gets the same
        // lambda instances across recompositions until the list changes.
        val onBarReport = remember(backStack) { { push(backStack, BarReportRoute) } }
        val onStationReport = remember(backStack) { { push(backStack, StationReportRoute) } }
        val onReportHistory = remember(backStack) { { push(backStack, ReportHistoryRoute) } }
        val onShifts = remember(backStack) { { push(backStack, ShiftsRoute) } }
        val onReservationHistory = remember(backStack) { { push(backStack, ReservationHistoryRoute) } }
        val onExpenses = remember(backStack) { { push(backStack, ExpensesRoute) } }
        // The parameter names do not match the route names: onOpenHistory leads to
        // ReportHistoryRoute and onOpenReservations leads to ReservationHistoryRoute.
        ReportsScreen(
            onOpenBarReport = onBarReport,
            onOpenStationReport = onStationReport,
            onOpenHistory = onReportHistory,
            onOpenShifts = onShifts,
            onOpenReservations = onReservationHistory,
            onOpenExpenses = onExpenses
        )
    }
}
