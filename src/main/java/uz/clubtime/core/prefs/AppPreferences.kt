/*
 * Keeps app settings in a Java properties file under the club home folder. The file is loaded once
 * at construction and rewritten in full on every set. Typed properties wrap get and set with
 * defaults for missing or unreadable values. A null write removes the key, so its default shows
 * again.
 */
package uz.clubtime.core.prefs

import java.io.File
import java.util.Properties
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode

/** Home folder for prefs and the database: `clubtime.home`, default ~/.clubtime. */
fun clubHome(): File =
    File(System.getProperty("clubtime.home") ?: (System.getProperty("user.home") + "/.clubtime")).apply { mkdirs() }

/** Settings saved in a properties file under [clubHome]. */
class AppPreferences(private val file: File = File(clubHome(), "prefs.properties")) {
    /**
     * A missing file gives empty props, so every typed getter returns its default on first start.
     */
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun get(key: String): String? = props.getProperty(key)

    /**
     * Synchronized together with get, so concurrent writers never store a half-updated Properties
     * to disk. Each call rewrites the whole file.
     */
    @Synchronized
    fun set(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    /**
     * A missing or unknown language code falls back to UZ.
     */
    var language: AppLanguage
        get() = AppLanguage.entries.firstOrNull { it.code == get("language") } ?: AppLanguage.UZ
        set(v) = set("language", v.code)
    var theme: ThemeMode
        get() = ThemeMode.entries.firstOrNull { it.name == get("theme") } ?: ThemeMode.SYSTEM
        set(v) = set("theme", v.name)
    /** SHA-256 hex of the app PIN; blank = no PIN. */
    var appPinHash: String
        get() = get("appPinHash").orEmpty()
        set(v) = set("appPinHash", v)
    /**
     * A missing or non-numeric value reads as 5.
     */
    var autoLockMinutes: Int
        get() = get("autoLockMinutes")?.toIntOrNull() ?: 5
        set(v) = set("autoLockMinutes", v.toString())
    var lastActiveMs: Long
        get() = get("lastActiveMs")?.toLongOrNull() ?: 0L
        set(v) = set("lastActiveMs", v.toString())
    /**
     * Generated and stored on the first read. The synchronized getter makes two threads that read
     * it first agree on one id.
     */
    val deviceId: String
        @Synchronized get() = get("deviceId") ?: java.util.UUID.randomUUID().toString().also { set("deviceId", it) }
    /**
     * Without a stored name it falls back to the host name, then to "Desktop". The fallback is not
     * saved, so it can differ between runs.
     */
    var deviceName: String
        get() = get("deviceName") ?: (runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull() ?: "Desktop")
        set(v) = set("deviceName", v)
    var clubName: String
        get() = get("clubName") ?: "Club"
        set(v) = set("clubName", v)
    /** Device role from the backend's device record ("owner", "manager"). */
    var role: String
        get() = get("role") ?: "owner"
        set(v) = set("role", v)
}
