/*
 * Shows the bar categories screen and gives it a back action that pops the top key off the shared
 * back stack, but only when more than one key is on it.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarCategoriesScreen

/** BarCategories body:
 *  - onBack: lambda → backStack ichidagi popga.
 */
internal class BarCategoriesContent(private val backStack: SnapshotStateList<NavKey>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The size guard means the last key is never removed: a stack of 3 drops to 2, and a stack
        // of 1 stays unchanged. The trailing Unit makes the lambda return Unit instead of the
        // removed key.
        val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
        BarCategoriesScreen(onBack = onBack)
    }
}
