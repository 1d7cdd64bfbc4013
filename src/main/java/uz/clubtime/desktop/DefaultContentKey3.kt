/*
 * Wraps navigation3's defaultContentKey in an (Any) -> Any object; suppressing visibility errors
 * lets it be called here.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey3 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
