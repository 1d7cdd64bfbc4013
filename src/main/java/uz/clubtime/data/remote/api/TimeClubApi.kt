/*
 * Sends JSON requests to the club backend and decodes the answers. call builds one HTTP request
 * tagged with this device's id and name, runs it on the IO dispatcher and turns a non-2xx status
 * into ApiException. get and post wrap call with kotlinx serialization, and the feature files add
 * their routes as extension functions on this class. Every request goes through call, so headers
 * and timeouts are set in one place.
 */
package uz.clubtime.data.remote.api

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.remote.dto.DeviceDto
import uz.clubtime.data.remote.dto.NotifyEventDto
import uz.clubtime.data.remote.dto.NotifyStatusDto
import uz.clubtime.data.remote.dto.PrefsDto
import uz.clubtime.data.remote.dto.ServerTimeDto
import uz.clubtime.data.remote.dto.SyncRequestDto
import uz.clubtime.data.remote.dto.SyncResponseDto
import uz.clubtime.data.remote.dto.VersionDto

/** The backend answered with a non-2xx [code]. */
class ApiException(val code: Int, message: String) : Exception(message)

/** Client of the club backend at `clubtime.api` (default http://localhost:8787). */
class TimeClubApi(private val prefs: AppPreferences) {
    /**
     * Public because the public inline get and post use it, and public inline functions may only
     * touch public members. ignoreUnknownKeys lets answers carry extra fields. encodeDefaults
     * sends default-valued fields too, so AutopayDto() goes out with enabled false.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * A getter, so the property is read anew on every call. Trimming the trailing slash keeps a
     * path that starts with a slash from doubling it.
     */
    private val base get() = (System.getProperty("clubtime.api") ?: "http://localhost:8787").trimEnd('/')
    /**
     * One client is shared by all calls; this caps only connecting, at 3 seconds, while the
     * request timeout caps the whole exchange at 10.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()

    /** Sends one request; throws [ApiException] on a non-2xx answer, [java.io.IOException] when unreachable. */
    suspend fun call(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val req = HttpRequest.newBuilder(URI.create(base + path))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .header("X-Device-Id", prefs.deviceId)
            .header("X-Device-Name", URLEncoder.encode(prefs.deviceName, Charsets.UTF_8))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val res = try {
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: InterruptedException) {
            throw java.io.IOException(e)
        }
        // A blank error body becomes "HTTP <code>", for example "HTTP 503", so the message is
        // never empty.
        if (res.statusCode() !in 200..299) throw ApiException(res.statusCode(), res.body().ifBlank { "HTTP ${res.statusCode()}" })
        res.body()
    }

    suspend inline fun <reified T> get(path: String): T = json.decodeFromString(call("GET", path))

    suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        json.decodeFromString(call("POST", path, json.encodeToString(body)))

    suspend fun pushPrefs(language: String, theme: String) {
        call("POST", "/prefs", json.encodeToString(PrefsDto(language, theme)))
    }
    suspend fun getNotifyStatus(): NotifyStatusDto = get("/notify/status")
    suspend fun notifyEvent(text: String, kind: String, id: String) {
        call("POST", "/notify/event", json.encodeToString(NotifyEventDto(text, kind, id)))
    }
    suspend fun controlStatus(): ControlStatusDto = get("/control")
    /**
     * A POST with no body, which post cannot send, so call is used directly.
     */
    suspend fun claimControl(): ControlStatusDto = json.decodeFromString(call("POST", "/control/claim"))
    suspend fun takeControl(): ControlStatusDto = json.decodeFromString(call("POST", "/control/take"))
    suspend fun sync(req: SyncRequestDto): SyncResponseDto = post("/sync", req)
    suspend fun serverTime(): ServerTimeDto = get("/time")
    suspend fun latestVersion(): VersionDto = get("/version")
    suspend fun devices(): List<DeviceDto> = get("/devices")
}
