/*
 * Wraps the SQLite database behind a SQLDelight driver. A schema object creates every table on
 * open, and AppDatabase offers parameterised reads as observable queries plus writes that notify
 * by table name. Readers and writers meet only through those names: query() registers listeners
 * under the names it is given and execute() notifies the names it is given. A flow therefore
 * refreshes only when some write names one of its tables. bindAll turns Kotlin values into SQLite
 * parameters on both paths.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import uz.clubtime.core.prefs.clubHome
import uz.clubtime.db.WorkShiftEntityQueries

/** Creates every table; each statement is idempotent, so it runs on every open. */
object AppSchema : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * migrate only re-runs the same CREATE TABLE IF NOT EXISTS statements, which leave an existing
     * table as it is. A column added to one of these statements reaches a new database file but
     * not an existing one.
     */
    override val version: Long = 1

    /**
     * Money and epoch-ms times are INTEGER columns. Flags are INTEGER 0/1, which bindAll writes
     * from Booleans.
     */
    private val tables = listOf(
        """CREATE TABLE IF NOT EXISTS WorkShiftEntity(id TEXT NOT NULL PRIMARY KEY, startedAt INTEGER NOT NULL,
           endedAt INTEGER NOT NULL, gameTotal INTEGER NOT NULL, barTotal INTEGER NOT NULL, total INTEGER NOT NULL,
           sessions INTEGER NOT NULL, cash INTEGER NOT NULL, card INTEGER NOT NULL, transfer INTEGER NOT NULL,
           expenseTotal INTEGER NOT NULL, expenseCash INTEGER NOT NULL, expenseCard INTEGER NOT NULL,
           expenseTransfer INTEGER NOT NULL, rentalTotal INTEGER NOT NULL)""",
        // ---- backend ----
        // Local writes waiting for the backend; status pending/rejected, `at` epoch ms.
        """CREATE TABLE IF NOT EXISTS sync_op(id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, payload TEXT NOT NULL,
           status TEXT NOT NULL, reason TEXT, at INTEGER NOT NULL)""",
        // ---- stations ----
        // tariffs: one "name<TAB>rate" a line; a station is named prefix-num; startedAt (epoch ms) set = open session.
        """CREATE TABLE IF NOT EXISTS station_type(prefix TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, kind TEXT NOT NULL,
           rate INTEGER NOT NULL, vipRate INTEGER, designId TEXT NOT NULL, tariffs TEXT NOT NULL DEFAULT '')""",
        """CREATE TABLE IF NOT EXISTS station(id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, prefix TEXT NOT NULL,
           num INTEGER NOT NULL, startedAt INTEGER, vip INTEGER NOT NULL DEFAULT 0, tariff TEXT, manual INTEGER NOT NULL DEFAULT 0)""",
        // ---- bar ----
        """CREATE TABLE IF NOT EXISTS bar_category(id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS product(id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, categoryId TEXT,
           price INTEGER NOT NULL, stock INTEGER NOT NULL, rental INTEGER NOT NULL DEFAULT 0)""",
        // One row per receipt line; `at` is epoch ms, amount = qty * price.
        """CREATE TABLE IF NOT EXISTS sale(id TEXT NOT NULL PRIMARY KEY, receiptId TEXT NOT NULL, productId TEXT NOT NULL,
           productName TEXT NOT NULL, categoryId TEXT, qty INTEGER NOT NULL, price INTEGER NOT NULL, amount INTEGER NOT NULL,
           payMethod TEXT NOT NULL, rental INTEGER NOT NULL DEFAULT 0, at INTEGER NOT NULL)""",
        // ---- reports ----
        """CREATE TABLE IF NOT EXISTS expense(id TEXT NOT NULL PRIMARY KEY, amount INTEGER NOT NULL, payMethod TEXT NOT NULL,
           note TEXT NOT NULL, at INTEGER NOT NULL)""",
        // Written when a session stops; times are epoch ms.
        """CREATE TABLE IF NOT EXISTS session_log(id TEXT NOT NULL PRIMARY KEY, stationId TEXT NOT NULL, stationName TEXT NOT NULL,
           startedAt INTEGER NOT NULL, endedAt INTEGER NOT NULL, amount INTEGER NOT NULL, payMethod TEXT NOT NULL,
           manual INTEGER NOT NULL DEFAULT 0, voided INTEGER NOT NULL DEFAULT 0)""",
        // ---- reservations ----
        """CREATE TABLE IF NOT EXISTS reservation(gid INTEGER PRIMARY KEY AUTOINCREMENT, seriesId TEXT NOT NULL UNIQUE,
           stationId TEXT NOT NULL, client TEXT NOT NULL, start INTEGER NOT NULL, minutes INTEGER NOT NULL)""",
        // id "r<gid>" for a due reservation; `at` is epoch ms.
        """CREATE TABLE IF NOT EXISTS notification(id TEXT NOT NULL PRIMARY KEY, stationId TEXT NOT NULL, text TEXT NOT NULL,
           at INTEGER NOT NULL, read INTEGER NOT NULL DEFAULT 0)""",
        // ---- settings ----
        // A Tuya plug switched with its station's sessions.
        """CREATE TABLE IF NOT EXISTS tuya_link(deviceId TEXT NOT NULL PRIMARY KEY, stationId TEXT NOT NULL)""",
    )

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
        // Executes each statement with no parameters, in list order.
        tables.forEach { driver.execute(null, it, 0) }
        return QueryResult.Unit
    }

    override fun migrate(
        driver: SqlDriver, oldVersion: Long, newVersion: Long,
        vararg callbacks: app.cash.sqldelight.db.AfterVersion,
    ): QueryResult.Value<Unit> = create(driver)
}

/** The app's SQLite database; data sources run their own parameterised SQL through [query] and [execute]. */
class AppDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Exposes the driver held by TransacterImpl to callers outside the class.
     */
    val sqlDriver: SqlDriver get() = driver
    /**
     * Runs the schema on every construction, so both a new file and an existing one are ready
     * before the first query.
     */
    init {
        AppSchema.create(driver)
    }

    val workShiftEntityQueries = WorkShiftEntityQueries(driver)

    /** An observable query: it re-runs whenever a write through [execute] touches one of [tables] (comma-separated). */
    fun <T : Any> query(tables: String, sql: String, vararg args: Any?, map: (SqlCursor) -> T): Query<T> =
        ParamQuery(tables.split(',').map { it.trim() }.toTypedArray(), sql, args, map)

    /** Runs one write and tells the listeners of [table] (comma-separated names allowed). */
    fun execute(table: String, sql: String, vararg args: Any?) {
        // Binds parameters in order through bindAll. The write happens before listeners run, so a
        // re-run query sees the new rows.
        driver.execute(null, sql, args.size) { bindAll(args) }
        // Names are split on commas and trimmed, so "station, station_type" notifies both tables.
        // A name that differs from the one given to query() refreshes nothing.
        driver.notifyListeners(*table.split(',').map { it.trim() }.toTypedArray())
    }

    /**
     * Keys its listeners by the table names passed to query(), which is how asFlow() knows when to
     * re-run it.
     */
    private inner class ParamQuery<T : Any>(
        private val keys: Array<String>,
        private val sql: String,
        private val args: Array<out Any?>,
        map: (SqlCursor) -> T,
    ) : Query<T>(map) {
        override fun addListener(listener: Query.Listener) = driver.addListener(*keys, listener = listener)
        override fun removeListener(listener: Query.Listener) = driver.removeListener(*keys, listener = listener)
        /**
         * Each execution binds the same captured args, so every re-run repeats the query with the
         * values given at creation.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }
        override fun toString() = sql
    }

    companion object {
        /**
         * Opens clubtime.db in the club home folder, or creates it there.
         */
        fun file(home: File = clubHome()) =
            AppDatabase(JdbcSqliteDriver("jdbc:sqlite:" + File(home, "clubtime.db").absolutePath))
        /**
         * Opens a database held only in memory, which disappears when its driver closes.
         */
        fun inMemory() = AppDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY))
    }
}

/**
 * Parameter index i is 0-based, as SqlPreparedStatement expects. Int becomes Long and Boolean
 * becomes 1 or 0, so flags compare with "= 1" in SQL. Null becomes SQL NULL, and any other type is
 * bound as its toString() text.
 */
private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) = args.forEachIndexed { i, a ->
    when (a) {
        null -> bindString(i, null)
        is String -> bindString(i, a)
        is Long -> bindLong(i, a)
        is Int -> bindLong(i, a.toLong())
        is Boolean -> bindLong(i, if (a) 1L else 0L)
        is Double -> bindDouble(i, a)
        else -> bindString(i, a.toString())
    }
}
