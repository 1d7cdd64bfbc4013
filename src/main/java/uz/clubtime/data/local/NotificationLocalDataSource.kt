/*
 * Reads and writes the notification table and fills it from reservations that are currently
 * running. NotificationProducer calls produceDue every 30 seconds. observe re-emits whenever that
 * insert or markRead writes the table.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences

data class Notification(val id: String, val stationId: String, val text: String, val at: Instant, val read: Boolean)

/** The `notification` table: what the program tells the staff about a station. */
class NotificationLocalDataSource(private val db: AppDatabase, private val prefs: AppPreferences) {
    fun observe(): Flow<List<Notification>> = db.query(
        "notification", "SELECT id, stationId, text, at, read FROM notification ORDER BY at DESC",
    ) { c -> Notification(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, Instant.fromEpochMilliseconds(c.getLong(3)!!), c.getLong(4) == 1L) }
        .asFlow().mapToList(Dispatchers.IO)

    fun markRead(id: String) = db.execute("notification", "UPDATE notification SET read = 1 WHERE id = ?", id)

    /** Writes one notification (id "r<gid>", so once per reservation) for each reservation running at [now]. */
    fun produceDue(now: Instant) {
        val ms = now.toEpochMilliseconds()
        // INSERT OR IGNORE on the id "r"||gid keeps the first row for each reservation, so later
        // passes add nothing and leave its read flag alone. A reservation is due while start <=
        // now < start + minutes·60000; for example, a reservation starting at 10:00 for 90 minutes
        // is due until just before 11:30. The row's at is the reservation start. Its text is the
        // localized prefix, then ": ", then the client name, in the language set when the row is
        // written.
        db.execute(
            "notification",
            """INSERT OR IGNORE INTO notification(id, stationId, text, at, read)
               SELECT 'r' || gid, stationId, ? || client, start, 0 FROM reservation WHERE start <= ? AND start + minutes * 60000 > ?""",
            Strings.of(prefs.language).resDue + ": ", ms, ms,
        )
    }
}

/** Checks for due reservations every 30 s while the program runs (created when Koin starts). */
class NotificationProducer(source: NotificationLocalDataSource) : AutoCloseable {
    /**
     * A SupervisorJob on IO, with runCatching below, keeps one failing pass from ending the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // The first pass runs at construction, then one runs every 30 s until close() cancels the
        // scope.
        scope.launch {
            while (isActive) {
                runCatching { source.produceDue(Clock.System.now()) }
                delay(30_000)
            }
        }
    }

    override fun close() = scope.cancel()
}
