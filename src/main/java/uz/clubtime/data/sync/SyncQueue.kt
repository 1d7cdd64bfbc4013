/*
 * Stores local writes in the sync_op table until the backend answers for them. Repositories call
 * add. SyncRunner reads pending, posts it, then calls accepted or reject for each result.
 * SyncStatus counts the pending and rejected lists through the observe flows.
 */
package uz.clubtime.data.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import uz.clubtime.data.local.AppDatabase

/** One local write the backend must learn of; [status] is "pending" or "rejected". */
data class SyncOp(val id: String, val kind: String, val payload: String, val status: String, val reason: String?, val at: Long)

/** The `sync_op` table: ops wait as pending until the backend accepts (deleted) or rejects (kept with a reason). */
class SyncQueue(private val db: AppDatabase) {
    /**
     * Ordered by at, so ops go out oldest first.
     */
    private val cols = "SELECT id, kind, payload, status, reason, at FROM sync_op WHERE status = ? ORDER BY at"

    /**
     * Each op gets a random UUID as id and the current epoch-ms time as at; status starts as
     * pending.
     */
    fun add(kind: String, payload: String) = db.execute(
        "sync_op", "INSERT INTO sync_op(id, kind, payload, status, reason, at) VALUES (?, ?, ?, 'pending', NULL, ?)",
        UUID.randomUUID().toString(), kind, payload, System.currentTimeMillis(),
    )

    private fun byStatus(status: String) = db.query("sync_op", cols, status) { c ->
        SyncOp(c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, c.getString(3)!!, c.getString(4), c.getLong(5)!!)
    }

    fun pending(): List<SyncOp> = byStatus("pending").executeAsList()
    fun observePending(): Flow<List<SyncOp>> = byStatus("pending").asFlow().mapToList(Dispatchers.IO)
    fun observeRejected(): Flow<List<SyncOp>> = byStatus("rejected").asFlow().mapToList(Dispatchers.IO)

    fun accepted(id: String) = remove(id)
    /**
     * A rejected op leaves the pending list, so it is never resent, and it stays listed until
     * remove drops it.
     */
    fun reject(id: String, reason: String) =
        db.execute("sync_op", "UPDATE sync_op SET status = 'rejected', reason = ? WHERE id = ?", reason, id)
    /** Drops an op: accepted by the backend, or a rejected one the user dismissed. */
    fun remove(id: String) = db.execute("sync_op", "DELETE FROM sync_op WHERE id = ?", id)
}
