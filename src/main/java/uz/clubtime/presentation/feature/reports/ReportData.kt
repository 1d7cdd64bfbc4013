package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.todayIn
import org.koin.mp.KoinPlatform
import uz.clubtime.data.local.AggRow
import uz.clubtime.data.local.SaleRow
import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.usecase.ComputeBillUseCase

/** A named figure of a report: a station, product or category with its income ([qty] items or sessions). */
data class NamedAmount(val name: String, val amount: Long, val qty: Long = 0)

/** The figures of one report period. Left amounts: cash = [cashLeft]; card/transfer = income − expense. */
data class ReportData(
    val gameTotal: Long = 0,
    val barTotal: Long = 0,
    val rentalTotal: Long = 0,
    val sessions: Long = 0,
    val total: Long = 0,
    val incomeCash: Long = 0,
    val incomeCard: Long = 0,
    val incomeTransfer: Long = 0,
    val expenseTotal: Long = 0,
    val expenseCash: Long = 0,
    val expenseCard: Long = 0,
    val expenseTransfer: Long = 0,
    val cashLeft: Long = 0,
    val netLeft: Long = 0,
    val topStations: List<NamedAmount> = emptyList(),
    val topProducts: List<NamedAmount> = emptyList(),
    val barByCategory: List<NamedAmount> = emptyList(),
    val recordedByStation: Map<String, Long> = emptyMap(),
    val barQty: Long = 0,
    val voidedTotal: Long = 0,
    val manualTotal: Long = 0,
    val prevTotal: Long = 0,
    /** Closed sessions and sales. */
    val recordedTotal: Long = 0,
    /** Running bills of the open sessions (only when the window includes now). */
    val liveTotal: Long = 0,
)

data class BarReceiptLine(val productName: String, val qty: Long, val amount: Long)

data class BarReceipt(val receiptId: String, val at: Instant, val payMethod: PayMethod, val lines: List<BarReceiptLine>) {
    val total get() = lines.sumOf { it.amount }
}

/** [start]..[endExclusive) of a report; [prevStart] opens the equal period just before [start]. */
data class ReportWindow(val start: Instant, val endExclusive: Instant, val prevStart: Instant, val includesNow: Boolean)

internal fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

/** Whole days in the system time zone: TODAY, the last 7 (WEEK) or 30 (MONTH) days, ALL, or [start]..[end] (CUSTOM). */
fun reportWindow(range: ReportRange, start: LocalDate?, end: LocalDate?): ReportWindow {
    val tz = TimeZone.currentSystemDefault()
    val today = today()
    if (range == ReportRange.ALL) {
        val zero = Instant.fromEpochMilliseconds(0)
        return ReportWindow(zero, Instant.DISTANT_FUTURE, zero, true)
    }
    val (first, last) = when (range) {
        ReportRange.WEEK -> today.minus(6, DateTimeUnit.DAY) to today
        ReportRange.MONTH -> today.minus(29, DateTimeUnit.DAY) to today
        ReportRange.CUSTOM -> (start ?: today) to (end ?: today)
        else -> today to today
    }
    val from = first.atStartOfDayIn(tz).toDeprecatedInstant()
    val to = last.plus(1, DateTimeUnit.DAY).atStartOfDayIn(tz).toDeprecatedInstant()
    val now = Clock.System.now()
    return ReportWindow(from, to, from - (to - from), now >= from && now < to)
}

/** What one report is computed from. */
data class ReportInputs(
    val agg: SalesAggregate,
    val products: List<Product>,
    val stations: List<Station>,
    val voided: List<VoidedAgg>,
    val manual: List<VoidedAgg>,
)

fun sumByPayMethod(expenses: List<Expense>): Map<PayMethod, Long> =
    expenses.groupBy { it.payMethod }.mapValues { (_, list) -> list.sumOf { it.amount } }

fun computeReport(
    agg: SalesAggregate,
    products: List<Product>,
    stations: List<Station>,
    barCategories: List<BarCategory>,
    includeToday: Boolean,
    voided: List<VoidedAgg>,
    manual: List<VoidedAgg>,
    expenseByPayMethod: Map<PayMethod, Long> = emptyMap(),
    compute: ComputeBillUseCase? = null,
): ReportData {
    val rows = agg.games + agg.sales
    fun income(m: PayMethod) = rows.filter { it.payMethod == m }.sumOf { it.amount }
    fun spent(m: PayMethod) = expenseByPayMethod[m] ?: 0L
    fun top(list: List<AggRow>, name: (AggRow) -> String) =
        list.groupBy(name).map { (n, r) -> NamedAmount(n, r.sumOf { it.amount }, r.sumOf { it.qty }) }.sortedByDescending { it.amount }
    val game = agg.games.sumOf { it.amount }
    val (rentals, bar) = agg.sales.partition { it.rental }
    val total = rows.sumOf { it.amount }
    val expense = PayMethod.entries.sumOf { spent(it) }
    val live = if (!includeToday) 0L else {
        val bill = compute ?: KoinPlatform.getKoin().get()
        val now = Clock.System.now()
        stations.sumOf { st -> st.session?.let { bill(st, it, now).total } ?: 0L }
    }
    val names = products.associate { it.id to it.name }
    val cats = barCategories.associate { it.id to it.name }
    return ReportData(
        gameTotal = game, barTotal = bar.sumOf { it.amount }, rentalTotal = rentals.sumOf { it.amount },
        sessions = agg.games.sumOf { it.qty }, total = total,
        incomeCash = income(PayMethod.CASH), incomeCard = income(PayMethod.CARD), incomeTransfer = income(PayMethod.TRANSFER),
        expenseTotal = expense, expenseCash = spent(PayMethod.CASH), expenseCard = spent(PayMethod.CARD),
        expenseTransfer = spent(PayMethod.TRANSFER),
        cashLeft = income(PayMethod.CASH) - spent(PayMethod.CASH), netLeft = total - expense,
        topStations = top(agg.games) { it.name },
        topProducts = top(agg.sales) { names[it.key] ?: it.name },
        barByCategory = top(agg.sales) { r -> r.categoryId?.let { cats[it] } ?: "—" },
        recordedByStation = agg.games.groupBy { it.key }.mapValues { (_, r) -> r.sumOf { it.amount } },
        barQty = agg.sales.sumOf { it.qty },
        voidedTotal = voided.sumOf { it.amount }, manualTotal = manual.sumOf { it.amount },
        prevTotal = agg.prevTotal, recordedTotal = total, liveTotal = live,
    )
}

internal fun ReportsWindowCombiner(model: ReportsViewModel, w: ReportWindow): suspend (ReportInputs, List<Expense>) -> ReportData =
    { inputs, expenses -> computeReportWithWindow(model, w, inputs, expenses) }

internal fun ReportsSalesCombiner(model: ReportsViewModel, w: ReportWindow):
    suspend (SalesAggregate, List<Product>, List<Station>, List<VoidedAgg>, List<VoidedAgg>) -> ReportData =
    { agg, products, stations, voided, manual -> computeReportData(model, w, agg, products, stations, voided, manual) }

/** Groups the first [lim] sale rows into receipts; more exist when the rows went past [lim]. */
internal fun ReportsBarCombiner(lim: Long): suspend (List<SaleRow>, List<Product>) -> Pair<List<BarReceipt>, Boolean> =
    { rows, products ->
        val names = products.associate { it.id to it.name }
        rows.take(lim.toInt()).groupBy { it.receiptId }.map { (id, lines) ->
            BarReceipt(id, lines.first().at, lines.first().payMethod,
                lines.map { BarReceiptLine(names[it.productId] ?: it.productName, it.qty, it.amount) })
        } to (rows.size > lim)
    }
