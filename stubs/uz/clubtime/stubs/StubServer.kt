// Stands in for the club's own backend server (club, control, sync, time, version, devices, report delivery
// to chat; billing, Tuya cloud and feedback come from the settings area's install functions). It keeps real
// in-memory state and answers only the endpoints the app calls. The subscription is answered as unpaid: only a
// test may set `paid`.
// Start: mvn -q test-compile exec:java@stubs -Dexec.args="8787 --clock-offset=600000 --role=manager --latest=1.1.0"
package uz.clubtime.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.remote.dto.DeviceDto
import uz.clubtime.data.remote.dto.NotifyStatusDto
import uz.clubtime.data.remote.dto.ServerTimeDto
import uz.clubtime.data.remote.dto.SyncRequestDto
import uz.clubtime.data.remote.dto.SyncResponseDto
import uz.clubtime.data.remote.dto.SyncResultDto
import uz.clubtime.data.remote.dto.VersionDto

val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class StubRequest(val method: String, val path: String, val query: Map<String, String>, val body: String, val deviceId: String?)

class StubResponse(val code: Int, val body: String)

fun ok(jsonText: String) = StubResponse(200, jsonText)

class StubServer(port: Int = 8787, val clockOffsetMs: Long = 0, val role: String = "owner") {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableListOf<Triple<String, String, (StubRequest) -> StubResponse>>()
    val port: Int get() = server.address.port

    /** Only tests set this; nothing the app sends can. */
    @Volatile var paid = false
    @Volatile var latestVersion = "1.0.0"
    @Volatile var controllerId: String? = null
    /** Every device that called: id to name. */
    val devices = java.util.concurrent.ConcurrentHashMap<String, String>()
    val prefs = java.util.concurrent.ConcurrentHashMap<String, String>()
    val notifyEvents = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Ops accepted by sync, as their ids. */
    val acceptedOps = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { handle(it) }
        installClub()
        // ---- settings ----
        installBilling(); installTuya(); installFeedback()
    }

    /** [path] ending in `*` matches by prefix. */
    fun route(method: String, path: String, handler: (StubRequest) -> StubResponse) {
        routes += Triple(method, path, handler)
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val res = try {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { p -> p.split('=', limit = 2).let { dec(it[0]) to dec(it[1]) } }
            val device = ex.requestHeaders.getFirst("X-Device-Id")
            if (device != null) devices[device] = ex.requestHeaders.getFirst("X-Device-Name")?.let(::dec) ?: device
            val req = StubRequest(ex.requestMethod, path, query, ex.requestBody.readBytes().decodeToString(), device)
            val r = routes.firstOrNull { it.first == ex.requestMethod && it.second == path }
                ?: routes.firstOrNull { it.first == ex.requestMethod && it.second.endsWith("*") && path.startsWith(it.second.dropLast(1)) }
            r?.third?.invoke(req) ?: StubResponse(404, "{\"error\":\"not found\"}")
        } catch (e: Exception) {
            StubResponse(400, "{\"error\":\"${e.message?.replace("\"", "'")}\"}")
        }
        val bytes = res.body.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(res.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun status() = ControlStatusDto(controllerId, controllerId?.let { devices[it] }, role)

    private fun installClub() {
        route("POST", "/prefs") { r -> prefs[r.deviceId.orEmpty()] = r.body; ok("{}") }
        route("GET", "/notify/status") { ok(stubJson.encodeToString(NotifyStatusDto(true, 1, true))) }
        route("POST", "/notify/event") { r -> notifyEvents += r.body; ok("{}") }
        route("GET", "/control") { ok(stubJson.encodeToString(status())) }
        route("POST", "/control/claim") { r ->
            synchronized(this) { if (controllerId == null) controllerId = r.deviceId }
            ok(stubJson.encodeToString(status()))
        }
        route("POST", "/control/take") { r -> controllerId = r.deviceId; ok(stubJson.encodeToString(status())) }
        route("POST", "/sync") { r ->
            val ops = stubJson.decodeFromString<SyncRequestDto>(r.body).ops
            val res = SyncResponseDto(blocked = !paid, results = ops.mapNotNull {
                if (controllerId != null && controllerId != r.deviceId) {
                    SyncResultDto(it.id, false, "Sent by a device that is not the controller")
                } else if (!paid) null else {
                    acceptedOps += it.id
                    SyncResultDto(it.id, true)
                }
            })
            ok(stubJson.encodeToString(res))
        }
        route("GET", "/time") { ok(stubJson.encodeToString(ServerTimeDto(System.currentTimeMillis() + clockOffsetMs))) }
        route("GET", "/version") { ok(stubJson.encodeToString(VersionDto(latestVersion))) }
        route("GET", "/devices") {
            ok(stubJson.encodeToString(devices.map { (id, name) -> DeviceDto(id, name, role, id == controllerId) }))
        }
    }
}

/** Args: `[port] [--clock-offset=ms] [--role=owner|manager] [--latest=x.y.z]`; port also from `clubtime.stub.port`. */
fun main(args: Array<String>) {
    fun opt(name: String) = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')
    val port = args.firstOrNull { !it.startsWith("--") }?.toInt() ?: System.getProperty("clubtime.stub.port")?.toInt() ?: 8787
    val stub = StubServer(port, opt("clock-offset")?.toLong() ?: 0, opt("role") ?: "owner")
    opt("latest")?.let { stub.latestVersion = it }
    stub.start()
    println("Stub backend on http://127.0.0.1:${stub.port}")
}
