/*
 * Renders a PaywallRoute entry by handing Opaque a PaywallSheetContent built from that route and
 * the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@ConsistentCopyVisibility
internal data class PaywallRouteContent internal constructor(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (PaywallRoute) -> Unit {
    /**
     * Kept as a body property, so equality and hashing depend on backStack alone; each call builds
     * fresh content from the key.
     */
    private val invoke: @Composable (PaywallRoute) -> Unit = { key ->
        Opaque { PaywallSheetContent(key, backStack)() }
    }

    @Composable
    override operator fun invoke(key: PaywallRoute) {
        invoke.invoke(key)
    }
}
