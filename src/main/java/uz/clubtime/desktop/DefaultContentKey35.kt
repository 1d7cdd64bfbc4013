/*
 * Function object that returns defaultContentKey(key) for any key; the file-level suppression
 * permits calling that hidden library function.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

internal object DefaultContentKey35 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
