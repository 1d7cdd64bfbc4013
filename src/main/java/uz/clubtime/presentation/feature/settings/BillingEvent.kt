/*
 * Defines the billing screen's actions as one closed set of events, so a `when` over BillingEvent
 * used as an expression must handle each case. Data objects carry no payload, while data classes
 * carry the plan code, promo text, order id, pay mode, prices or purchase proof the action needs.
 */
package uz.clubtime.presentation.feature.settings

internal sealed interface BillingEvent {
    data object Load : BillingEvent
    data class SelectPlan(val code: String) : BillingEvent
    data class SetPromoInput(val text: String) : BillingEvent
    data object ApplyPromo : BillingEvent
    data object ClearPromo : BillingEvent
    data object CancelSubscription : BillingEvent
    // Confirms an Apple purchase with its signed transaction.
    data class ConfirmApple(val signedTransaction: String) : BillingEvent
    // Apple purchase/restore session progress and result.
    data object AppleStarted : BillingEvent
    data object AppleAborted : BillingEvent
    data object AppleRestoreEmpty : BillingEvent
    /**
     * The message is nullable, so a failure can arrive without any text.
     */
    data class AppleFailed(val message: String?) : BillingEvent
    /**
     * Carries all prices in one string-to-string map within a single event.
     */
    data class SetApplePrices(val prices: Map<String, String>) : BillingEvent
    data object DismissAppleNotice : BillingEvent
    data object DismissAppleDone : BillingEvent
    data object LoadOrders : BillingEvent
    data class CancelOrder(val orderId: String) : BillingEvent
    data class SetPayMode(val mode: PayMode) : BillingEvent
    data object RefreshAutopay : BillingEvent
    data object DisableAutopay : BillingEvent
    data object RetryAutopay : BillingEvent
    data object DismissAutopayError : BillingEvent
    data object DismissAutopayCharge : BillingEvent
    data class SetPlayPrices(val prices: Map<String, String>) : BillingEvent
    /**
     * Country is nullable, so this event can also carry no country.
     */
    data class SetPlayCountry(val country: String?) : BillingEvent
    // Confirms a Google Play purchase with its token.
    data class ConfirmGoogle(val productId: String, val token: String, val silent: Boolean = false) : BillingEvent
    data object GooglePending : BillingEvent
}
