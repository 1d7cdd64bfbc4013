/*
 * Forwards each key unchanged to navigation3's defaultContentKey and returns its result, bypassing
 * visibility checks via suppression.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey8 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
