/*
 * Small shared helpers. They cover role and lock flags read across shells, text and money
 * formatting, ids, version and diagnostic properties, and PIN hashing.
 */
package uz.clubtime.core.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.koin.mp.KoinPlatform
import uz.clubtime.core.prefs.AppPreferences

/** The device role saved in prefs from the backend's device record. */
object ClubRole {
    /**
     * Returns false when Koin is not started or holds no AppPreferences. It also returns false for
     * any role other than "manager", including the default "owner".
     */
    fun isManager(): Boolean = KoinPlatform.getKoinOrNull()?.getOrNull<AppPreferences>()?.role == "manager"
}

/** Lock flags the shells share. [unlocked] is snapshot state, so an open stock gate relocks when a shell resets it. */
object StockLock {
    var unlocked by mutableStateOf(false)
    @Volatile var appUnlocked = false
    @Volatile var lastActivityMs = 0L
    val demoAppPin: String? = null
}

/** Each word starts with a capital letter; the rest of the word stays as typed. */
fun String.titleCased(): String = trim().split(Regex("\\s+")).joinToString(" ") { it.replaceFirstChar(Char::titlecase) }

/** Grouped thousands: 150000 → "150 000". */
fun formatMoney(v: Long): String = String.format(Locale.ROOT, "%,d", v).replace(',', ' ')

/**
 * A random UUID in its standard 36-character text form.
 */
fun newId(): String = UUID.randomUUID().toString()

/** The jar manifest's Implementation-Version, else the pom's version. */
fun appVersionName(): String = StockLock::class.java.`package`?.implementationVersion ?: "1.0.0"

fun diagStartRoute(): String = System.getProperty("clubtime.startRoute").orEmpty()

/**
 * Upper-cased, so "settings" and "SETTINGS" select the same tab. Empty when the property is not
 * set.
 */
fun diagStartTab(): String = System.getProperty("clubtime.startTab").orEmpty().uppercase()

/** SHA-256 of the PIN as lowercase hex. */
fun hashPin(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
