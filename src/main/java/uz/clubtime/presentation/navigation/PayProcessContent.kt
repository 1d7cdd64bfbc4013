/*
 * Shows the payment-processing screen for the PayProcessRoute given at construction and passes
 * each field it reads from that route to the screen. Its two callbacks edit the shared back stack:
 * one pops the top entry, the other pops down to the root.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PayProcessScreen

/**
 * The route arrives through the constructor rather than as an invoke parameter, so one instance
 * renders only that route.
 */
internal class PayProcessContent(
    private val key: PayProcessRoute,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        val planCode = key.planCode
        val planName = key.planName
        val lifetime = key.lifetime
        val days = key.days
        val baseAmount = key.baseAmount
        val discount = key.discount
        val finalAmount = key.finalAmount
        val promoCode = key.promoCode
        // The size guard never removes the root entry, so on a stack of one it does nothing.
        val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
        // Pops everything above the root entry.
        val onBackToStart = remember(backStack) {
            { while (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        PayProcessScreen(
            planCode      = planCode,
            planName      = planName,
            lifetime      = lifetime,
            days          = days,
            baseAmount    = baseAmount,
            discount      = discount,
            finalAmount   = finalAmount,
            promoCode     = promoCode,
            onBack        = onBack,
            onBackToStart = onBackToStart,
        )
    }
}
