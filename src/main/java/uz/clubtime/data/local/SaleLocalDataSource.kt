/*
 * Reads income for reports from session_log and sale. One observable UNION query gives per-station
 * and per-product totals plus the previous period's total. A second query lists receipt lines
 * ordered by time and then receiptId, so lines of one receipt stay together when they share a
 * timestamp. Both flows re-run whenever either table is written through AppDatabase.execute.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Instant
import uz.clubtime.domain.model.PayMethod

/** Income of one station ([kind] "g") or product ([kind] "b") for one pay method; [qty] = sessions or items. */
data class AggRow(
    val kind: String, val key: String, val name: String, val payMethod: PayMethod,
    val qty: Long, val amount: Long, val rental: Boolean, val categoryId: String?,
)

/** Closed sessions and bar sales of a window, grouped; [prevTotal] is the income of the equal period before. */
data class SalesAggregate(val games: List<AggRow> = emptyList(), val sales: List<AggRow> = emptyList(), val prevTotal: Long = 0)

/** Count and amount of one station's voided (or manual) sessions. */
data class VoidedAgg(val stationId: String, val count: Long, val amount: Long)

/** One sold line of a bar receipt. */
data class SaleRow(
    val receiptId: String, val productId: String, val productName: String,
    val qty: Long, val amount: Long, val payMethod: PayMethod, val at: Instant,
)

class SaleLocalDataSource(private val db: AppDatabase) {
    fun observeReport(start: Instant, endExclusive: Instant, prevStart: Instant): Flow<SalesAggregate> {
        // Windows are half-open: the report covers [start, endExclusive) and prevTotal covers
        // [prevStart, start). For a day report from 00:00 to the next 00:00 with prevStart at the
        // day before, prevTotal is yesterday's sessions plus sales.
        val (a, b, p) = listOf(start, endExclusive, prevStart).map { it.toEpochMilliseconds() }
        // 'g' rows group non-voided sessions by station and pay method, with COUNT as qty. 'b'
        // rows group sales by product, pay method and rental, with SUM(qty) as qty. Exactly one
        // 'p' row holds the earlier total in its amount, with fixed other columns so the same
        // mapper reads it. MAX picks one name per group when names differ. COALESCE matters
        // because SUM over no rows is NULL, which getLong(5)!! would reject. Parameters bind in
        // placeholder order: a and b twice, then p and a twice.
        return db.query(
            "session_log,sale",
            """SELECT 'g', stationId, MAX(stationName), payMethod, COUNT(*), SUM(amount), 0, NULL FROM session_log
               WHERE voided = 0 AND endedAt >= ? AND endedAt < ? GROUP BY stationId, payMethod
               UNION ALL SELECT 'b', productId, MAX(productName), payMethod, SUM(qty), SUM(amount), rental, MAX(categoryId)
               FROM sale WHERE at >= ? AND at < ? GROUP BY productId, payMethod, rental
               UNION ALL SELECT 'p', '', '', 'CASH', 0,
               (SELECT COALESCE(SUM(amount), 0) FROM session_log WHERE voided = 0 AND endedAt >= ? AND endedAt < ?) +
               (SELECT COALESCE(SUM(amount), 0) FROM sale WHERE at >= ? AND at < ?), 0, NULL""",
            a, b, a, b, p, a, p, a,
        ) { c ->
            AggRow(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, PayMethod.valueOf(c.getString(3)!!),
                c.getLong(4)!!, c.getLong(5)!!, c.getLong(6)!! != 0L, c.getString(7))
        }.asFlow().mapToList(Dispatchers.IO).map { rows ->
            SalesAggregate(rows.filter { it.kind == "g" }, rows.filter { it.kind == "b" }, rows.firstOrNull { it.kind == "p" }?.amount ?: 0)
        }
    }

    /** Sale lines of the window, newest first, at most [limit] rows. */
    fun observeBarBetween(from: Instant, toExclusive: Instant, limit: Long): Flow<List<SaleRow>> =
        db.query(
            "sale",
            "SELECT receiptId, productId, productName, qty, amount, payMethod, at FROM sale WHERE at >= ? AND at < ? ORDER BY at DESC, receiptId LIMIT ?",
            from.toEpochMilliseconds(), toExclusive.toEpochMilliseconds(), limit,
        ) { c ->
            SaleRow(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, c.getLong(3)!!, c.getLong(4)!!,
                PayMethod.valueOf(c.getString(5)!!), Instant.fromEpochMilliseconds(c.getLong(6)!!))
        }.asFlow().mapToList(Dispatchers.IO)
}
