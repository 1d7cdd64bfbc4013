/*
 * Reads and writes the work-shift table through its generated queries: observeAll turns the newest
 * rows into a list flow re-queried on the IO dispatcher, and upsert stores one shift entity.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import uz.clubtime.db.WorkShiftEntity
import uz.clubtime.domain.model.WorkShift

class WorkShiftLocalDataSource(db: AppDatabase) {
    private val q = db.workShiftEntityQueries

    /** The newest [limit] shifts, latest end first. */
    fun observeAll(limit: Long): Flow<List<WorkShift>> = q.selectRecent(limit).asFlow().mapToList(Dispatchers.IO)

    /**
     * Every column of the entity is passed positionally in its declared order.
     */
    fun upsert(e: WorkShiftEntity) = with(e) {
        q.upsert(id, startedAt, endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer,
            expenseTotal, expenseCash, expenseCard, expenseTransfer, rentalTotal)
    }
}
