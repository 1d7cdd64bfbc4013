/*
 * Shows PaywallSheet and maps each of its callbacks onto the shared back stack. Back removes the
 * top entry, and every other action passes a route to backStack.push. The pay and autopay routes
 * carry the plan and promo codes the sheet reports, and the pay route also carries the discount
 * and final amount.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PaywallSheet

@ConsistentCopyVisibility
internal data class PaywallSheetContent internal constructor(
    private val key: PaywallRoute,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        PaywallSheet(
            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            initialPromo = key.promo,
            onPay = { planCode, promoCode, discount, finalAmount ->
                backStack.push(PayMethodRoute(planCode, promoCode, discount, finalAmount))
            },
            onPaymentHistory = { backStack.push(PaymentHistoryRoute) },
            onAutopay = { planCode, promoCode -> backStack.push(AutopayCardsRoute(planCode, promoCode)) },
            onMyCards = { backStack.push(MyCardsRoute) },
        )
    }
}
