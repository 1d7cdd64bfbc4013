/*
 * Reads and writes rows of the WorkShiftEntity table through an SqlDriver, turning each
 * fifteen-column cursor row into either a caller's mapper result or a WorkShiftEntity. Both
 * listings sort shifts by endedAt, newest first: selectAll returns every row and selectRecent caps
 * the result with a bound LIMIT. The writes, upsert and clearAll, each run their statement and
 * then notify listeners registered on "WorkShiftEntity", so observed queries re-run. Column order
 * in the SELECTs, the mapper calls and the upsert bindings must stay aligned.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WorkShiftEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each column is read by index 0 to 14 with !!, so a NULL in any column throws before the mapper
   * runs; the numeric key identifies this statement to the driver.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
  ) -> T): Query<T> = Query(170_075_837, arrayOf("WorkShiftEntity"), driver, "WorkShiftEntity.sq",
      "selectAll",
      "SELECT WorkShiftEntity.id, WorkShiftEntity.startedAt, WorkShiftEntity.endedAt, WorkShiftEntity.gameTotal, WorkShiftEntity.barTotal, WorkShiftEntity.total, WorkShiftEntity.sessions, WorkShiftEntity.cash, WorkShiftEntity.card, WorkShiftEntity.transfer, WorkShiftEntity.expenseTotal, WorkShiftEntity.expenseCash, WorkShiftEntity.expenseCard, WorkShiftEntity.expenseTransfer, WorkShiftEntity.rentalTotal FROM WorkShiftEntity ORDER BY endedAt DESC") {
    mapper(
      it.getString(0)!!,
      it.getLong(1)!!,
      it.getLong(2)!!,
      it.getLong(3)!!,
      it.getLong(4)!!,
      it.getLong(5)!!,
      it.getLong(6)!!,
      it.getLong(7)!!,
      it.getLong(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13)!!,
      it.getLong(14)!!
    )
  }

  /**
   * Passes the WorkShiftEntity constructor as the mapper, so the lambda's parameter order must
   * match the column order exactly.
   */
  public fun selectAll(): Query<WorkShiftEntity> = selectAll { id, startedAt, endedAt, gameTotal,
      barTotal, total, sessions, cash, card, transfer, expenseTotal, expenseCash, expenseCard,
      expenseTransfer, rentalTotal ->
    WorkShiftEntity(
      id,
      startedAt,
      endedAt,
      gameTotal,
      barTotal,
      total,
      sessions,
      cash,
      card,
      transfer,
      expenseTotal,
      expenseCash,
      expenseCard,
      expenseTransfer,
      rentalTotal
    )
  }

  /**
   * value is the maximum row count: with 12 stored shifts and value 5, the 5 with the largest
   * endedAt come back. A dedicated Query subclass is used because the limit must be bound as a
   * parameter.
   */
  public fun <T : Any> selectRecent(value: Long, mapper: (
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
  ) -> T): Query<T> = SelectRecentQuery(value) {
    mapper(
      it.getString(0)!!,
      it.getLong(1)!!,
      it.getLong(2)!!,
      it.getLong(3)!!,
      it.getLong(4)!!,
      it.getLong(5)!!,
      it.getLong(6)!!,
      it.getLong(7)!!,
      it.getLong(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13)!!,
      it.getLong(14)!!,
    )
  }

  public fun selectRecent(value_: Long): Query<WorkShiftEntity> = selectRecent(value_) { id,
      startedAt, endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer, expenseTotal,
      expenseCash, expenseCard, expenseTransfer, rentalTotal ->
    WorkShiftEntity(
      id,
      startedAt,
      endedAt,
      gameTotal,
      barTotal,
      total,
      sessions,
      cash,
      card,
      transfer,
      expenseTotal,
      expenseCash,
      expenseCard,
      expenseTransfer,
      rentalTotal
    )
  }

  /**
   * count(*) always yields exactly one non-NULL row, so the !! cannot fail here.
   */
  public fun count(): Query<Long> = Query(-2_026_030_905, arrayOf("WorkShiftEntity"), driver,
      "WorkShiftEntity.sq", "count", "SELECT count(*) FROM WorkShiftEntity") { it.getLong(0)!! }

  public fun upsert(
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
  ) {
    // INSERT OR REPLACE deletes any existing row that would break a uniqueness constraint before
    // inserting, so this either adds a shift or overwrites one; 15 is the placeholder count.
    driver.execute(2_133_731_447, """
        |INSERT OR REPLACE INTO WorkShiftEntity(id, startedAt, endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer, expenseTotal, expenseCash, expenseCard, expenseTransfer, rentalTotal)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Bind indexes are zero-based and follow the placeholder order in the column list above.
          bindString(0, id)
          bindLong(1, startedAt)
          bindLong(2, endedAt)
          bindLong(3, gameTotal)
          bindLong(4, barTotal)
          bindLong(5, total)
          bindLong(6, sessions)
          bindLong(7, cash)
          bindLong(8, card)
          bindLong(9, transfer)
          bindLong(10, expenseTotal)
          bindLong(11, expenseCash)
          bindLong(12, expenseCard)
          bindLong(13, expenseTransfer)
          bindLong(14, rentalTotal)
        }
    // Uses the same identifier as the statement; emitting the table name wakes every listener on
    // WorkShiftEntity, including SelectRecentQuery instances.
    notifyQueries(2_133_731_447) { emit ->
      emit("WorkShiftEntity")
    }
  }

  public fun clearAll() {
    // Removes every row and binds nothing, hence the parameter count of 0.
    driver.execute(851_110_236, """DELETE FROM WorkShiftEntity""", 0)
    // After this notification, observers re-query and see an empty list and a count of 0.
    notifyQueries(851_110_236) { emit ->
      emit("WorkShiftEntity")
    }
  }

  /**
   * Holds the limit and registers listeners with the driver by table name, so it is refreshed by
   * the notifications sent from upsert and clearAll.
   */
  private inner class SelectRecentQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("WorkShiftEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("WorkShiftEntity", listener = listener)
    }

    /**
     * The limit is bound on every execution, so re-runs triggered by notifications keep using the
     * same value this query was created with.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-852_085_825, """
    |SELECT WorkShiftEntity.id, WorkShiftEntity.startedAt, WorkShiftEntity.endedAt, WorkShiftEntity.gameTotal, WorkShiftEntity.barTotal, WorkShiftEntity.total, WorkShiftEntity.sessions, WorkShiftEntity.cash, WorkShiftEntity.card, WorkShiftEntity.transfer, WorkShiftEntity.expenseTotal, WorkShiftEntity.expenseCash, WorkShiftEntity.expenseCard, WorkShiftEntity.expenseTransfer, WorkShiftEntity.rentalTotal FROM WorkShiftEntity ORDER BY endedAt DESC LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, `value`)
    }

    /**
     * Labels the query by its source file and name.
     */
    override fun toString(): String = "WorkShiftEntity.sq:selectRecent"
  }
}
