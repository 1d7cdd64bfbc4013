@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.defaultContentKey

/** Maps a navigation entry key to its default content key. */
object AppNavigationContentKey40 : (Any) -> Any {
    /**
     * Holds no state, so this single instance can be shared as the content-key function.
     */
    override fun invoke(s: Any) = defaultContentKey(s)
}
