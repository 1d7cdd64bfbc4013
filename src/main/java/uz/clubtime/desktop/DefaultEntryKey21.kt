/*
 * Returns defaultContentKey for any NavKey, exposing that library function as a lambda value.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.desktop

import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.defaultContentKey

internal val DefaultEntryKey21: (NavKey) -> Any = { key ->
    defaultContentKey(key)
}
