/*
 * Puts the bar categories body behind StockPinGate, passing it the localized categories title, a
 * back action and a slot lambda that builds BarCategoriesContent on the same back stack. The gate
 * and the inner body each pop that one list using the same size guard.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate

/** BarCategoriesGate body:
 *  - categoriesTitle: strings
 *  - onBack: lambda → backStack
 *  - children: BarCategoriesContent
 */
internal class BarCategoriesGateContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val categoriesTitle = strings.categoriesTitle
        // The lambda is kept across recompositions until a different list is passed, and it pops
        // nothing when only one key remains.
        val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
        // The inner content object is built and invoked inside the slot lambda, so it is created
        // each time StockPinGate runs that slot.
        StockPinGate(categoriesTitle, onBack, { BarCategoriesContent(backStack)() })
    }
}
