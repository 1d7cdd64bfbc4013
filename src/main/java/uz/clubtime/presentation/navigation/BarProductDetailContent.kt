/*
 * Shows the detail screen for the product id carried by a BarProductRoute. It gives that screen a
 * back action that pops the top entry off the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarProductDetailScreen

internal class BarProductDetailContent(
    private val key: BarProductRoute,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        val productId = key.productId
        val onBack = remember(backStack) {
            {
                // This check keeps at least one entry on the stack: with only one left, back does
                // nothing, so the stack never empties.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        BarProductDetailScreen(productId, onBack)
    }
}
