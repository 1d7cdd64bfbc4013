/*
 * Reads and writes the station_type and station tables. Stations are always read joined to their
 * type, so rate, kind and tariffs come from the type, and a station whose prefix has no type row
 * is left out. Tariffs are stored as one text column, written by saveType and parsed by tariffs().
 * A station's session is its nullable startedAt together with the vip, tariff and manual columns.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlCursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationSession
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo

/** Tables `station_type` and `station`; tariffs are kept as text, one "name<TAB>rate" a line. */
class StationLocalDataSource(private val db: AppDatabase) {
    private val stationSql = """SELECT s.id, s.name, s.prefix, t.kind, t.rate, t.tariffs, s.startedAt, s.vip, s.tariff,
        s.manual, t.vipRate FROM station s JOIN station_type t ON t.prefix = s.prefix"""

    /**
     * Keyed by both tables, so a change to a type refreshes the station list too. Rows are ordered
     * by prefix, then by the integer num, so PC-2 comes before PC-10.
     */
    fun observeStations(): Flow<List<Station>> =
        db.query(TABLES, "$stationSql ORDER BY s.prefix, s.num", map = ::station).asFlow().mapToList(Dispatchers.IO)

    fun station(id: String): Station? = db.query(TABLES, "$stationSql WHERE s.id = ?", id, map = ::station).executeAsOneOrNull()

    fun observeTypes(): Flow<List<StationTypeInfo>> =
        db.query("station_type", "SELECT prefix, name, kind, rate, vipRate, designId, tariffs FROM station_type ORDER BY name") { c ->
            StationTypeInfo(c.getString(0)!!, c.getString(1)!!, StationType.valueOf(c.getString(2)!!), c.getLong(3)!!,
                c.getLong(4), c.getString(5)!!, tariffs(c.getString(6)))
        }.asFlow().mapToList(Dispatchers.IO)

    /**
     * True when a type row with this prefix exists.
     */
    fun typeExists(prefix: String) =
        db.query("station_type", "SELECT 1 FROM station_type WHERE prefix = ?", prefix) { it.getLong(0)!! }.executeAsOneOrNull() != null

    fun saveType(oldPrefix: String?, t: StationTypeInfo) = db.transaction {
        // For example, [("Night", 8000)] becomes "Night\t8000". Tariff names must contain no tab
        // or line break, since those separate the fields and the lines.
        val tariffs = t.tariffs.joinToString("\n") { "${it.first}\t${it.second}" }
        // A null oldPrefix inserts a new type. prefix is the primary key, so inserting an existing
        // one fails.
        if (oldPrefix == null) {
            db.execute(TABLES, "INSERT INTO station_type(prefix, name, kind, rate, vipRate, designId, tariffs) VALUES (?, ?, ?, ?, ?, ?, ?)",
                t.prefix, t.name, t.type.name, t.rate, t.vipRate, t.designId, tariffs)
        } else {
            db.execute(TABLES, "UPDATE station_type SET prefix = ?, name = ?, kind = ?, rate = ?, vipRate = ?, designId = ?, tariffs = ? WHERE prefix = ?",
                t.prefix, t.name, t.type.name, t.rate, t.vipRate, t.designId, tariffs, oldPrefix)
            // Renaming a prefix moves its stations and rebuilds their names from their numbers:
            // renaming PC to VIP turns PC-3 into VIP-3. The transaction keeps the type and its
            // stations in step.
            db.execute(TABLES, "UPDATE station SET prefix = ?, name = ? || '-' || num WHERE prefix = ?", t.prefix, t.prefix, oldPrefix)
        }
    }

    /** Adds the next station of [prefix] (PREFIX-1, PREFIX-2, …) and returns its name. */
    fun addStation(id: String, prefix: String): String {
        // The next number is one past the highest, or 1 for an empty prefix. Gaps are not reused:
        // after removing PC-2 from PC-1..PC-3, the next station is PC-4.
        val num = db.query(TABLES, "SELECT COALESCE(MAX(num), 0) + 1 FROM station WHERE prefix = ?", prefix) { it.getLong(0)!! }.executeAsOne()
        db.execute(TABLES, "INSERT INTO station(id, name, prefix, num) VALUES (?, ?, ?, ?)", id, "$prefix-$num", prefix, num)
        return "$prefix-$num"
    }

    fun removeStation(id: String) = db.execute(TABLES, "DELETE FROM station WHERE id = ?", id)

    /**
     * A null session frees the station: startedAt and tariff become NULL, and vip and manual
     * become 0.
     */
    fun setSession(id: String, s: StationSession?) = db.execute(TABLES,
        "UPDATE station SET startedAt = ?, vip = ?, tariff = ?, manual = ? WHERE id = ?",
        s?.startedAt?.toEpochMilliseconds(), s?.vip ?: false, s?.tariff, s?.manual ?: false, id)

    /**
     * A session exists only when startedAt is not NULL. vip and manual read as true only for 1.
     */
    private fun station(c: SqlCursor) = Station(
        id = c.getString(0)!!, name = c.getString(1)!!, prefix = c.getString(2)!!, type = StationType.valueOf(c.getString(3)!!),
        rate = c.getLong(4)!!, tariffs = tariffs(c.getString(5)),
        session = c.getLong(6)?.let { StationSession(Instant.fromEpochMilliseconds(it), c.getLong(7) == 1L, c.getString(8), c.getLong(9) == 1L) },
        vipRate = c.getLong(10),
    )

    /**
     * Lines without a tab are skipped. The name is the text before the first tab, and the rate is
     * the text after it, which toLong must be able to parse.
     */
    private fun tariffs(text: String?) = text.orEmpty().lines().filter { '\t' in it }
        .map { it.substringBefore('\t') to it.substringAfter('\t').toLong() }

    private companion object { const val TABLES = "station, station_type" }
}
