/*
 * Writes closed-session logs and reads them back as observable lists: the newest logs in a window,
 * and per-station counts of voided or manual sessions. Every read filters on the ended time in a
 * half-open window, so a session belongs to the period in which it ended. For example,
 * observeBetween with limit 50 asks for 51 rows.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionLog

class SessionLogLocalDataSource(private val db: AppDatabase) {
    /**
     * OR REPLACE on id means that writing a log whose id is already stored replaces that row
     * instead of failing. manual and voided go in as 1 or 0 through bindAll.
     */
    fun insert(log: SessionLog) = with(log) {
        db.execute(
            "session_log",
            "INSERT OR REPLACE INTO session_log(id, stationId, stationName, startedAt, endedAt, amount, payMethod, manual, voided) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, stationId, stationName, startedAt.toEpochMilliseconds(), endedAt.toEpochMilliseconds(), amount, payMethod.name, manual, voided,
        )
    }

    /** Logs ended in the window, newest first; one row past [limit] tells the caller that more exist. */
    fun observeBetween(start: Instant, endExclusive: Instant, limit: Long): Flow<List<SessionLog>> =
        db.query(
            "session_log",
            "SELECT id, stationId, stationName, startedAt, endedAt, amount, payMethod, manual, voided FROM session_log WHERE endedAt >= ? AND endedAt < ? ORDER BY endedAt DESC LIMIT ?",
            start.ms, endExclusive.ms, limit + 1,
        ) { c ->
            SessionLog(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, Instant.fromEpochMilliseconds(c.getLong(3)!!),
                Instant.fromEpochMilliseconds(c.getLong(4)!!), c.getLong(5)!!, PayMethod.valueOf(c.getString(6)!!),
                c.getLong(7)!! != 0L, c.getLong(8)!! != 0L)
        }.asFlow().mapToList(Dispatchers.IO)

    /**
     * Voided sessions are counted whether or not they are manual.
     */
    fun observeVoided(start: Instant, endExclusive: Instant) = perStation("voided = 1", start, endExclusive)

    /**
     * Manual counts exclude voided sessions, so a voided manual session shows up only in
     * observeVoided.
     */
    fun observeManual(start: Instant, endExclusive: Instant) = perStation("manual = 1 AND voided = 0", start, endExclusive)

    /**
     * where is spliced into the SQL text, so it must be one of the fixed conditions above; the
     * window values still bind as parameters. SUM cannot be NULL here because every group holds at
     * least one row.
     */
    private fun perStation(where: String, start: Instant, endExclusive: Instant): Flow<List<VoidedAgg>> =
        db.query(
            "session_log",
            "SELECT stationId, COUNT(*), SUM(amount) FROM session_log WHERE $where AND endedAt >= ? AND endedAt < ? GROUP BY stationId",
            start.ms, endExclusive.ms,
        ) { c -> VoidedAgg(c.getString(0)!!, c.getLong(1)!!, c.getLong(2)!!) }.asFlow().mapToList(Dispatchers.IO)

    private val Instant.ms get() = toEpochMilliseconds()
}
