/*
 * Shows the payment-method screen for a PayMethodRoute and passes on the route's plan code and any
 * pre-applied promo code, discount and final amount. Each callback from the screen becomes an edit
 * of the shared back stack: pop one entry, pop down to the root, or push a PayProcessRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PayMethodScreen

internal class PayMethodEntry(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(key: PayMethodRoute) {
        Opaque {
            val planCode = key.planCode
            val promoCode = key.promoCode
            val discount = key.discount
            val finalAmount = key.finalAmount
            // Keeps the root entry in place; on a stack of one it does nothing.
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            // Keyed on key as well as backStack so the pushed route takes the current plan code;
            // every other field comes from the screen's arguments, not from the route.
            val onProcess = remember(backStack, key) {
                { planName: String, lifetime: Boolean, days: Int, baseAmount: Long, promo: String?, disc: Long, total: Long ->
                    push(backStack, PayProcessRoute(
                        planCode = key.planCode, planName = planName, lifetime = lifetime,
                        days = days, baseAmount = baseAmount, promoCode = promo,
                        discount = disc, finalAmount = total
                    ))
                }
            }
            // Pops everything above the root entry.
            val onBackToStart = remember(backStack) { { while (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            PayMethodScreen(
                planCode = planCode,
                preAppliedPromoCode = promoCode,
                preAppliedDiscount = discount,
                preAppliedFinalAmount = finalAmount,
                onBack = onBack,
                onProcess = onProcess,
                onBackToStart = onBackToStart,
            )
        }
    }
}
