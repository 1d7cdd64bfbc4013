/*
 * Exposes navigation3's defaultContentKey as an (Any) -> Any object, reaching it through the
 * suppressed visibility checks.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey29 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
