/*
 * Coordinates station reads and writes. Reads come straight from the local source as flows. Writes
 * update local storage first and then append a sync op carrying the entity id and typed fields.
 * Starting and stopping a session both check ControlManager before writing; stopping also computes
 * the bill through ComputeBillUseCase and writes a SessionLog. Sending queued ops is left to
 * SyncRunner, reached through sync().
 */
package uz.clubtime.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.data.sync.SyncRunner
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationSession
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.usecase.ComputeBillUseCase

/** Stations, their types and sessions; every write also appends a sync op. */
class StationRepository(
    private val local: StationLocalDataSource,
    private val logs: SessionLogLocalDataSource,
    private val queue: SyncQueue,
    private val control: ControlManager,
    private val runner: SyncRunner,
    private val bill: ComputeBillUseCase,
) {
    fun observeStations(): Flow<List<Station>> = local.observeStations()
    fun observeTypes(): Flow<List<StationTypeInfo>> = local.observeTypes()

    /**
     * Runs the sync runner now and returns whatever its run returns.
     */
    suspend fun sync() = runner.run()

    /** Opens a session; false when the station is busy or missing, or this device may not write. */
    suspend fun startSession(stationId: String, vip: Boolean = false, tariff: String? = null, manual: Boolean = false): Boolean {
        val st = local.station(stationId)
        // The busy and missing checks come first, so guardWrite is consulted only for a free
        // station.
        if (st == null || st.session != null || !control.guardWrite()) return false
        // The same startedAt is saved locally and sent as the op's at field, in epoch ms.
        val s = StationSession(Clock.System.now(), vip, tariff, manual)
        local.setSession(stationId, s)
        op("session.start", stationId, "vip" to vip, "tariff" to tariff, "manual" to manual, "at" to s.startedAt.toEpochMilliseconds())
        return true
    }

    /** Closes the open session, writes its log with the billed amount and returns it. */
    suspend fun stopSession(stationId: String, payMethod: PayMethod): SessionLog? {
        // A missing station, a free station and a refused write all return null and change
        // nothing.
        val st = local.station(stationId) ?: return null
        val s = st.session ?: return null
        if (!control.guardWrite()) return null
        val now = Clock.System.now()
        // Bills from startedAt to now. The log keeps the station's name as it is at stop time,
        // plus the session's manual flag.
        val log = SessionLog(newId(), st.id, st.name, s.startedAt, now, bill(st, s, now).total, payMethod, s.manual)
        // The log is written before the session is cleared.
        logs.insert(log)
        local.setSession(stationId, null)
        op("session.stop", stationId, "logId" to log.id, "amount" to log.amount, "payMethod" to payMethod.name, "at" to now.toEpochMilliseconds())
        return log
    }

    suspend fun addStation(prefix: String): String {
        val id = newId()
        // The local source chooses the station's name from the prefix, and the op carries that
        // name.
        val name = local.addStation(id, prefix)
        op("station.add", id, "name" to name, "prefix" to prefix)
        return id
    }

    suspend fun removeStation(id: String) {
        local.removeStation(id)
        op("station.remove", id)
    }

    /** Saves a type: new when [oldPrefix] is null; a changed prefix renames its stations. False when the prefix is taken. */
    suspend fun saveType(oldPrefix: String?, t: StationTypeInfo): Boolean {
        // Example: renaming PC to VR when VR already exists returns false. Saving PC with
        // oldPrefix PC skips the check. A new type, with oldPrefix null, is always checked.
        if (t.prefix != oldPrefix && local.typeExists(t.prefix)) return false
        local.saveType(oldPrefix, t)
        // Tariffs are flattened to name=price pairs joined by semicolons; [(1h, 10000), (3h,
        // 25000)] becomes "1h=10000;3h=25000".
        op("type.save", t.prefix, "oldPrefix" to oldPrefix, "name" to t.name, "kind" to t.type.name, "rate" to t.rate,
            "vipRate" to t.vipRate, "designId" to t.designId, "tariffs" to t.tariffs.joinToString(";") { "${it.first}=${it.second}" })
        return true
    }

    private fun op(kind: String, id: String, vararg fields: Pair<String, Any?>) = queue.add(kind, buildJsonObject {
        put("id", id)
        // Numbers and booleans stay typed, any other value is sent as its string, and null stays
        // JSON null.
        fields.forEach { (k, v) -> when (v) { is Number -> put(k, v); is Boolean -> put(k, v); else -> put(k, v?.toString()) } }
    }.toString())
}
