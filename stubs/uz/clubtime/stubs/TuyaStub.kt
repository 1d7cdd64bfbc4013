// Stand-in for the Tuya cloud (space, smart plugs, switching).
package uz.clubtime.stubs

import kotlinx.serialization.encodeToString
import uz.clubtime.data.remote.dto.TuyaPlugDto
import uz.clubtime.data.remote.dto.TuyaStatusDto

/** Tuya cloud stand-in: any non-blank credentials and space connect; three plugs that switch on and off. */
fun StubServer.installTuya() {
    var status = TuyaStatusDto()
    val plugs = mutableListOf(TuyaPlugDto("plug-1", "Rozetka 1"), TuyaPlugDto("plug-2", "Rozetka 2"), TuyaPlugDto("plug-3", "Rozetka 3"))
    fun json(s: TuyaStatusDto) = stubJson.encodeToString(s.copy(secret = ""))
    route("GET", "/tuya/status") { ok(json(status)) }
    route("POST", "/tuya/connect") { req ->
        val q = stubJson.decodeFromString<TuyaStatusDto>(req.body)
        // Only blankness is checked here, so any made-up access id and secret connect; the real
        // Tuya cloud refuses an access id and secret it does not know when a token is requested.
        if (listOf(q.accessId, q.secret, q.space).any { it.isBlank() }) return@route StubResponse(400, """{"error":"blank field"}""")
        status = q.copy(connected = true)
        ok(json(status))
    }
    route("POST", "/tuya/disconnect") { status = TuyaStatusDto(); ok(json(status)) }
    route("GET", "/tuya/plugs") { ok(stubJson.encodeToString(plugs)) }
    route("POST", "/tuya/switch") { req ->
        val q = stubJson.decodeFromString<TuyaPlugDto>(req.body)
        val i = plugs.indexOfFirst { it.id == q.id }
        if (i < 0) return@route StubResponse(404, """{"error":"no plug"}""")
        plugs[i] = plugs[i].copy(on = q.on)
        ok(stubJson.encodeToString(plugs[i]))
    }
}
