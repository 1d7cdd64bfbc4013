/*
 * Checks report numbers end to end: windows for each range, totals built from session logs, bar
 * sales and expenses, the work shift written at shift end, the export action and history paging in
 * ReportsViewModel. Helpers write rows directly through the data sources and the database, so
 * reports read exactly what the test inserted. The report helper turns a ReportRange into a
 * window, reads the aggregate for it and passes that to computeReport with every other input
 * empty. Each test starts its own app through TestApp.start.
 */
package uz.clubtime.reports

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.koin.core.Koin
import uz.clubtime.TestApp
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.AppDatabase
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.presentation.feature.reports.ReportFilter
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.computeReport
import uz.clubtime.presentation.feature.reports.reportWindow
import uz.clubtime.presentation.feature.reports.sumByPayMethod
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.UserMessage

class ReportsTest {
    private val tz = TimeZone.currentSystemDefault()
    /**
     * Converts an instant to its calendar date in the system time zone, so window bounds are
     * checked as local days.
     */
    private fun date(i: Instant) = i.toLocalDateTime(tz).date

    /**
     * Inserts a finished session on pc1 that lasts 30 minutes and ends at at, paid with the given
     * method; gameTotal and the session count come from these rows.
     */
    private fun Koin.log(at: Instant, amount: Long, pay: PayMethod) =
        get<SessionLogLocalDataSource>().insert(SessionLog(newId(), "pc1", "PC-1", at - 30.minutes, at, amount, pay))

    /**
     * Writes a sale of one Cola straight into the sale table, bypassing the repository: price
     * equals amount, rental is 0, categoryId is NULL and at is stored as epoch milliseconds.
     */
    private fun Koin.sale(at: Instant, amount: Long, pay: PayMethod) = get<AppDatabase>().execute(
        "sale", "INSERT INTO sale(id, receiptId, productId, productName, categoryId, qty, price, amount, payMethod, rental, at) VALUES (?, ?, 'cola', 'Cola', NULL, 1, ?, ?, ?, 0, ?)",
        newId(), newId(), amount, amount, pay.name, at.toEpochMilliseconds(),
    )

    /**
     * No custom dates are used; with includeToday false and empty product, station, category,
     * voided and manual lists, the result depends only on the sale aggregate and the expenses in
     * the window.
     */
    private suspend fun Koin.report(range: ReportRange) = reportWindow(range, null, null).let { w ->
        computeReport(
            agg = get<SaleLocalDataSource>().observeReport(w.start, w.endExclusive, w.prevStart).first(),
            products = emptyList(), stations = emptyList(), barCategories = emptyList(), includeToday = false,
            voided = emptyList(), manual = emptyList(),
            expenseByPayMethod = sumByPayMethod(get<ExpenseRepository>().observeRange(w.start, w.endExclusive).first()),
        )
    }

    @Test
    fun reportWindowForEachRange() {
        val today = date(Clock.System.now())
        fun check(r: ReportRange, first: LocalDate, last: LocalDate, a: LocalDate? = null, b: LocalDate? = null) {
            // The end is exclusive: one day after the last day the window covers.
            val w = reportWindow(r, a, b)
            assertEquals(first, date(w.start), "$r start")
            assertEquals(last.plus(1, DateTimeUnit.DAY), date(w.endExclusive), "$r end")
            // The previous window has the same length and ends where this one starts; for TODAY it
            // is yesterday.
            assertEquals(w.start - (w.endExclusive - w.start), w.prevStart, "$r prev")
            assertTrue(w.includesNow)
        }
        check(ReportRange.TODAY, today, today)
        // WEEK spans 7 days counting today and MONTH spans 30.
        check(ReportRange.WEEK, today.minus(6, DateTimeUnit.DAY), today)
        check(ReportRange.MONTH, today.minus(29, DateTimeUnit.DAY), today)
        val all = reportWindow(ReportRange.ALL, null, null)
        // ALL starts at the epoch and its end lies in the future, so it always includes now.
        assertEquals(0L, all.start.toEpochMilliseconds())
        assertTrue(all.includesNow && all.endExclusive > Clock.System.now())
        val a = today.minus(10, DateTimeUnit.DAY)
        val b = today.minus(8, DateTimeUnit.DAY)
        // A custom range from ten to eight days back covers a through b inclusive and, since it
        // ends before today, does not include now.
        val custom = reportWindow(ReportRange.CUSTOM, a, b)
        assertEquals(a, date(custom.start))
        assertEquals(b.plus(1, DateTimeUnit.DAY), date(custom.endExclusive))
        assertFalse(custom.includesNow)
    }

    @Test
    fun totalsPayMethodsExpensesAndCashLeft() = runBlocking {
        val koin = TestApp.start()
        val now = Clock.System.now()
        // Today holds game income of 30 000 cash and 20 000 card plus a bar sale of 8 000 by
        // transfer; yesterday holds 10 000 cash; one cash expense of 50 000 is added.
        koin.log(now, 30_000, PayMethod.CASH)
        koin.log(now, 20_000, PayMethod.CARD)
        koin.sale(now, 8_000, PayMethod.TRANSFER)
        koin.log(now - 1.days, 10_000, PayMethod.CASH)
        koin.get<ExpenseRepository>().add(50_000, PayMethod.CASH, "rent")

        val today = koin.report(ReportRange.TODAY)
        // gameTotal is 30 000 + 20 000 = 50 000 over 2 sessions; adding the 8 000 sale gives a
        // total of 58 000, and yesterday's log is left out.
        assertEquals(listOf(50_000L, 8_000L, 58_000L, 2L), listOf(today.gameTotal, today.barTotal, today.total, today.sessions))
        assertEquals(listOf(30_000L, 20_000L, 8_000L), listOf(today.incomeCash, today.incomeCard, today.incomeTransfer))
        assertEquals(50_000L, today.expenseCash)
        assertEquals(50_000L, today.expenseTotal)
        // Cash left is cash income minus cash expense, 30 000 − 50 000 = −20 000, while netLeft is
        // the total minus all expenses, 58 000 − 50 000 = 8 000.
        assertEquals(-20_000L, today.cashLeft)
        assertEquals(8_000L, today.netLeft)
        // For TODAY the previous window is yesterday, which holds the 10 000 log.
        assertEquals(10_000L, today.prevTotal)
        // Every longer range reaches back past yesterday, so each adds 10 000, giving 68 000.
        for (r in listOf(ReportRange.WEEK, ReportRange.MONTH, ReportRange.ALL)) assertEquals(68_000L, koin.report(r).total, "$r")
        // The view model's state carries the same range report and, with no open shift, an empty shift report.
        val vm = koin.get<ReportsViewModel>()
        // The state fills in asynchronously, so the test waits for the expected total instead of
        // reading it once.
        withTimeout(10_000) { vm.state.first { it.rangeData.total == 58_000L } }
        assertEquals(0L, vm.current.shiftData.total)
    }

    @Test
    fun shiftEndWritesItsWorkShift() = runBlocking {
        val koin = TestApp.start()
        val shift = koin.get<ShiftManager>()
        // The shift is started first, so the log and the expense below count toward it.
        shift.start()
        koin.log(Clock.System.now(), 40_000, PayMethod.CARD)
        koin.get<ExpenseRepository>().add(5_000, PayMethod.CASH, "")
        shift.end()
        val row = koin.get<WorkShiftLocalDataSource>().observeAll(40).first().single()
        // The only recorded session, 40 000 by card, makes up total, gameTotal and card; the 5 000
        // cash expense is kept as expenseCash.
        assertEquals(listOf(40_000L, 40_000L, 1L, 40_000L, 5_000L), listOf(row.total, row.gameTotal, row.sessions, row.card, row.expenseCash))
        // Ending the shift clears its start time.
        assertNull(shift.startedAt.first())
    }

    private suspend fun ReportsViewModel.send(text: String): UserMessage {
        // The events are sent on the main dispatcher in the order a user taps them: open the
        // export, then send.
        withContext(Dispatchers.Main) {
            onEvent(ReportsEvent.OpenExport)
            onEvent(ReportsEvent.SendExport(text))
            onEvent(ReportsEvent.SendExport(text)) // a second tap while sending sends nothing
        }
        // Waits up to 15 s for the first message the view model emits about the send.
        return withTimeout(15_000) { events.first() }
    }

    @Test
    fun exportSentAndFailed() = runBlocking {
        val vm = TestApp.start().get<ReportsViewModel>()
        assertEquals(UserMessage.REPORT_SENT, vm.send("report one"))
        // The server must have received the text exactly once, which also covers the doubled send.
        assertEquals(1, TestApp.stub.notifyEvents.count { "report one" in it })
        // A successful send closes the export.
        assertFalse(vm.current.exportOpen)
        // Points the API at an address that cannot be reached, so the next send fails.
        System.setProperty("clubtime.api", "http://127.0.0.1:1")
        assertEquals(UserMessage.NO_INTERNET, vm.send("report two"))
        // After a failed send the export stays open.
        assertTrue(vm.current.exportOpen)
    }

    @Test
    fun loadMoreRaisesTheLimit(): Unit = runBlocking {
        val koin = TestApp.start()
        val now = Clock.System.now()
        // Sixty-five logs end it/10 minutes apart, that is 6 s apart, so all lie within the last
        // 6.4 minutes.
        repeat(65) { koin.log(now - it.minutes / 10, 1_000, PayMethod.CASH) }
        koin.get<ReportFilter>().barRange = ReportRange.ALL // logs follow the bar range; ALL holds them at any hour
        val vm = koin.get<ReportsViewModel>()
        // The first page holds 60 logs and flags more, so the 65 rows cannot all fit.
        withTimeout(10_000) { vm.state.first { it.logs.size == 60 && it.logsHasMore } }
        vm.onEvent(ReportsEvent.LoadMoreHistory)
        // One LoadMoreHistory raises the limit enough to show all 65 and clear the flag.
        withTimeout(10_000) { vm.state.first { it.logs.size == 65 && !it.logsHasMore } }
    }
}
