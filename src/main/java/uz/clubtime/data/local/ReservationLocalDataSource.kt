/*
 * Stores reservations locally and queues each change for the backend. Writes first pass
 * ControlManager.guardWrite, then are mirrored to SyncQueue by seriesId; the local gid never
 * leaves this device. All reads come from one flow of every row ordered by start, which is then
 * split by ended().
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlCursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.clubtime.core.util.newId
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.domain.model.Reservation

/** Reservations in the `reservation` table; a reservation is upcoming until its end, past after it. */
class ReservationLocalDataSource(
    private val db: AppDatabase,
    private val control: ControlManager,
    private val syncQueue: SyncQueue,
) {
    private val cols = "SELECT gid, seriesId, stationId, client, start, minutes FROM reservation"
    private val row = { c: SqlCursor ->
        Reservation(c.getLong(0)!!, c.getString(1)!!, c.getString(2)!!, c.getString(3)!!,
            Instant.fromEpochMilliseconds(c.getLong(4)!!), c.getLong(5)!!.toInt())
    }

    /**
     * Multiplying by 60_000L keeps the sum in Long. For example, a reservation starting at 10:00
     * for 60 minutes ends at 11:00 exactly and counts as ended from that instant.
     */
    private fun Reservation.ended() = start.toEpochMilliseconds() + minutes * 60_000L <= Clock.System.now().toEpochMilliseconds()

    /**
     * The flow re-emits only on writes to the reservation table. The upcoming/past split below
     * therefore reflects the clock at the last write or at first collection.
     */
    private fun observeAll() = db.query("reservation", "$cols ORDER BY start", map = row).asFlow().mapToList(Dispatchers.IO)

    /** Upcoming (not yet ended) reservations, of every station when [stationId] is null. */
    fun observeUpcoming(stationId: String? = null): Flow<List<Reservation>> =
        observeAll().map { all -> all.filter { !it.ended() && (stationId == null || it.stationId == stationId) } }

    fun observeForStation(stationId: String): Flow<List<Reservation>> = observeUpcoming(stationId)

    /** Ended reservations, latest first. */
    fun observePast(): Flow<List<Reservation>> = observeAll().map { all -> all.filter { it.ended() }.reversed() }

    fun getBySeries(seriesId: String): Reservation? =
        db.query("reservation", "$cols WHERE seriesId = ?", seriesId, map = row).executeAsOneOrNull()

    fun get(gid: Long): Reservation? = db.query("reservation", "$cols WHERE gid = ?", gid, map = row).executeAsOneOrNull()

    /** Inserts ([Reservation.gid] 0) or updates; null when this device may not write. */
    fun save(r: Reservation): Reservation? {
        // When the guard refuses, nothing is written and nothing is queued.
        if (!control.guardWrite()) return null
        // A blank seriesId gets a new id. seriesId is UNIQUE, so inserting one that is already in
        // the table fails.
        val series = r.seriesId.ifBlank { newId() }
        val ms = r.start.toEpochMilliseconds()
        // A gid of 0 means a new row, and SQLite assigns its gid by AUTOINCREMENT. An update
        // matches on gid and keeps the stored seriesId.
        if (r.gid == 0L) db.execute("reservation", "INSERT INTO reservation(seriesId, stationId, client, start, minutes) VALUES (?, ?, ?, ?, ?)",
            series, r.stationId, r.client, ms, r.minutes)
        else db.execute("reservation", "UPDATE reservation SET stationId = ?, client = ?, start = ?, minutes = ? WHERE gid = ?",
            r.stationId, r.client, ms, r.minutes, r.gid)
        // The payload carries seriesId rather than gid, so both sides name the reservation the
        // same way.
        syncQueue.add("reservation.save", buildJsonObject {
            put("seriesId", series); put("stationId", r.stationId); put("client", r.client); put("start", ms); put("minutes", r.minutes)
        }.toString())
        // The row is read back by series because the gid of a new row is only known after the
        // insert.
        return getBySeries(series)
    }

    fun delete(r: Reservation): Boolean {
        if (!control.guardWrite()) return false
        // Returns true once the guard passes, even when no row had this gid.
        db.execute("reservation", "DELETE FROM reservation WHERE gid = ?", r.gid)
        syncQueue.add("reservation.delete", buildJsonObject { put("seriesId", r.seriesId) }.toString())
        return true
    }
}
