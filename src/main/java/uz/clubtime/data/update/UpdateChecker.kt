/*
 * Asks the backend for the latest version and compares it part by part with this build's version.
 */
package uz.clubtime.data.update

import uz.clubtime.core.util.appVersionName
import uz.clubtime.data.remote.api.TimeClubApi

/** Compares this build's version with the backend's latest. */
class UpdateChecker(private val api: TimeClubApi) {
    enum class ManualResult { UPDATE_FOUND, UP_TO_DATE, FAILED }

    /** The newer version the last check found (desktop settings shows it), else null. */
    var foundVersion: String? = null
        private set

    suspend fun checkManual(): ManualResult {
        // Any failure, network or decoding, yields FAILED and leaves foundVersion unchanged.
        val latest = runCatching { api.latestVersion().latest }.getOrNull() ?: return ManualResult.FAILED
        val newer = compare(latest, appVersionName()) > 0
        foundVersion = latest.takeIf { newer }
        return if (newer) ManualResult.UPDATE_FOUND else ManualResult.UP_TO_DATE
    }

    /**
     * Compares numerically by dot-separated part, padding the shorter list with zeros and reading
     * non-numbers as 0. "1.10" against "1.9" gives 10 - 9 = 1, which counts as newer; "1.2"
     * against "1.2.0" gives 0.
     */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }
}
