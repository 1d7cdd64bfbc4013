/*
 * Throws IllegalStateException with the given screen in its message.
 */
package uz.clubtime.presentation.navigation

object UnknownScreenFallback : (Any) -> Nothing {
    override fun invoke(screen: Any): Nothing = error("Unknown screen $screen")
}
