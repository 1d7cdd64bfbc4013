/*
 * Forwards each key to navigation3's defaultContentKey, exposed as an (Any) -> Any function object
 * despite its visibility.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey41 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
