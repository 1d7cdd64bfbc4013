/*
 * Keeps club expenses in the local expense table and mirrors each new one into SyncQueue so the
 * backend learns of it. Reads come back as a flow of domain Expense rows.
 */
package uz.clubtime.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.AppDatabase
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.PayMethod

/**
 * Rows store time as epoch ms and payMethod as the enum name, read back with valueOf, so renaming
 * a PayMethod constant makes older rows fail to load. observeRange's end is exclusive, so an
 * expense at exactly the end falls only in the next window.
 */
class ExpenseRepository(private val db: AppDatabase, private val sync: SyncQueue) {
    /** Expenses made in the window, newest first. */
    fun observeRange(start: Instant, endExclusive: Instant): Flow<List<Expense>> =
        db.query(
            "expense",
            "SELECT id, amount, payMethod, note, at FROM expense WHERE at >= ? AND at < ? ORDER BY at DESC",
            start.toEpochMilliseconds(), endExclusive.toEpochMilliseconds(),
        ) { c ->
            Expense(c.getString(0)!!, c.getLong(1)!!, PayMethod.valueOf(c.getString(2)!!), c.getString(3)!!,
                Instant.fromEpochMilliseconds(c.getLong(4)!!))
        }.asFlow().mapToList(Dispatchers.IO)

    fun add(amount: Long, payMethod: PayMethod, note: String) {
        // The note is trimmed and the time is taken once, so the row and the sync payload carry
        // the same values.
        val e = Expense(newId(), amount, payMethod, note.trim(), Clock.System.now())
        db.execute(
            "expense", "INSERT INTO expense(id, amount, payMethod, note, at) VALUES (?, ?, ?, ?, ?)",
            e.id, e.amount, e.payMethod.name, e.note, e.at.toEpochMilliseconds(),
        )
        // Queued after the insert, so a failed insert queues nothing. The payload repeats every
        // column under the same names.
        sync.add("expense", buildJsonObject {
            put("id", e.id); put("amount", amount); put("payMethod", payMethod.name); put("note", e.note)
            put("at", e.at.toEpochMilliseconds())
        }.toString())
    }
}
