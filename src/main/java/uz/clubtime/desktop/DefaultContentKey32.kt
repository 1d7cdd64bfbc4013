/*
 * Exposes navigation3's defaultContentKey as an (Any) -> Any object, callable here only through
 * the suppressed visibility errors.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey32 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
