/*
 * Adapts an AutopayCardsRoute key into page content by building an AutopayCardSelectContent for
 * that key and the shared back stack, then invoking it inside OpaquePage.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.AutopayCardsRoute

internal class AutopayCardsEntry(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (AutopayCardsRoute) -> Unit {
    @Composable
    override fun invoke(key: AutopayCardsRoute) {
        OpaquePage { AutopayCardSelectContent(key, backStack)() }
    }
}
