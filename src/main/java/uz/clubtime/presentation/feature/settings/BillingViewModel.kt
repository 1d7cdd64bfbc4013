/*
 * Holds the billing state and turns BillingEvent values, plus a few direct calls, into backend
 * requests on TimeClubApi. Every network step runs through io, which launches on viewModelScope
 * and turns failures into a user message, so callers never see exceptions. Results are written
 * back with setState copies. Screens collect state as a flow and read current for synchronous
 * checks. Store receipts take a separate path through store, which does not throw and keeps the
 * previous autopay when it fails.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.data.remote.api.ApiException
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.api.addCard
import uz.clubtime.data.remote.api.autopay
import uz.clubtime.data.remote.api.cancelOrder
import uz.clubtime.data.remote.api.cards
import uz.clubtime.data.remote.api.checkPromo
import uz.clubtime.data.remote.api.confirmCard
import uz.clubtime.data.remote.api.confirmStore
import uz.clubtime.data.remote.api.createOrder
import uz.clubtime.data.remote.api.disableAutopay
import uz.clubtime.data.remote.api.enableAutopay
import uz.clubtime.data.remote.api.orders
import uz.clubtime.data.remote.api.plans
import uz.clubtime.data.remote.api.retryAutopay
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.OrderDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PromoDto
import uz.clubtime.data.remote.dto.StoreReceiptDto
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/** How an order is paid. */
enum class PayMode { CARD, LINK }

/**
 * One immutable state shared by all billing screens; every field has an empty default so screens
 * can draw before anything loads.
 */
data class BillingState(
    val plans: List<PlanDto> = emptyList(),
    val usdRate: Double = 0.0,
    val autopayOffered: Boolean = false,
    val selected: String? = null,
    val promoInput: String = "",
    val promo: PromoDto? = null,
    val payMode: PayMode = PayMode.CARD,
    val orders: List<OrderDto> = emptyList(),
    val order: OrderDto? = null,
    val cards: List<CardDto> = emptyList(),
    /** Token of a card added but not yet confirmed with its OTP. */
    val pendingCard: String? = null,
    val autopay: AutopayDto = AutopayDto(),
    val autopayError: Boolean = false,
    val storeBusy: Boolean = false,
    val storeError: String? = null,
    val storePrices: Map<String, String> = emptyMap(),
    val storeCountry: String? = null,
) {
    /**
     * Falls back to the first plan when nothing is selected or the selected code is no longer
     * listed, and is null only while plans is empty.
     */
    val plan: PlanDto? get() = plans.firstOrNull { it.code == selected } ?: plans.firstOrNull()
}

/** Plans, promo, orders, cards and autopay, all from the backend (which keeps the club unpaid until it is paid). */
internal class BillingViewModel(private val api: TimeClubApi) : MviViewModel<BillingState, BillingEvent>(BillingState()) {

    /**
     * Launches the block and turns any failure into one message. An IOException always becomes
     * NO_INTERNET and other exceptions become fail, so a caller can pass a specific message such
     * as PROMO_INVALID.
     */
    private fun io(fail: UserMessage = UserMessage.NO_INTERNET, block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled scope stops the coroutine instead of
            // showing an error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            notify(if (e is java.io.IOException) UserMessage.NO_INTERNET else fail)
        }
    }

    override fun onEvent(event: BillingEvent) {
        when (event) {
            BillingEvent.Load -> io {
                val r = api.plans()
                setState { copy(plans = r.plans, usdRate = r.usdRate, autopayOffered = r.autopay) }
            }
            is BillingEvent.SelectPlan -> {
                setState { copy(selected = event.code) }
                // A promo's result depends on the plan, so an applied promo is checked again
                // against the new selection.
                if (current.promo != null) onEvent(BillingEvent.ApplyPromo)
            }
            is BillingEvent.SetPromoInput -> setState { copy(promoInput = event.text) }
            BillingEvent.ApplyPromo -> {
                val code = current.promoInput.trim()
                // Without a plan there is nothing to check the code against, so the event is
                // dropped.
                val plan = current.plan ?: return
                // An empty field clears the promo instead of asking the backend.
                if (code.isEmpty()) return onEvent(BillingEvent.ClearPromo)
                io(UserMessage.PROMO_INVALID) {
                    // The old promo is dropped before the request, so a rejected code leaves no
                    // stale discount and the paywall falls back to the plain price.
                    setState { copy(promo = null) }
                    val p = api.checkPromo(code, plan.code)
                    setState { copy(promo = p) }
                }
            }
            BillingEvent.ClearPromo -> setState { copy(promo = null, promoInput = "") }
            // Both events make the same call and replace the autopay state with the backend's
            // reply.
            BillingEvent.CancelSubscription, BillingEvent.DisableAutopay -> io {
                val a = api.disableAutopay()
                setState { copy(autopay = a) }
            }
            is BillingEvent.ConfirmApple -> store(StoreReceiptDto("apple", token = event.signedTransaction), false)
            BillingEvent.AppleStarted -> setState { copy(storeBusy = true, storeError = null) }
            BillingEvent.AppleAborted -> setState { copy(storeBusy = false) }
            BillingEvent.AppleRestoreEmpty -> {
                setState { copy(storeBusy = false) }
                // The busy flag is cleared first so the message is not shown over a spinner.
                notify(UserMessage.RESTORE_EMPTY)
            }
            is BillingEvent.AppleFailed -> setState { copy(storeBusy = false, storeError = event.message ?: "") }
            is BillingEvent.SetApplePrices -> setState { copy(storePrices = event.prices) }
            BillingEvent.DismissAppleNotice, BillingEvent.DismissAppleDone -> setState { copy(storeError = null, storeBusy = false) }
            BillingEvent.LoadOrders -> io { loadOrders() }
            is BillingEvent.CancelOrder -> io {
                // If cancelling fails, io shows the message and skips both the notice and the
                // reload.
                api.cancelOrder(event.orderId)
                notify(UserMessage.ORDER_CANCELLED)
                loadOrders()
            }
            is BillingEvent.SetPayMode -> setState { copy(payMode = event.mode) }
            BillingEvent.RefreshAutopay -> io { loadCards() }
            // autopayError is cleared before the attempt and set only when the backend refuses
            // with an ApiException. Rethrowing lets io show AUTOPAY_REFUSED; an IOException leaves
            // the flag unset and shows NO_INTERNET.
            BillingEvent.RetryAutopay -> io(UserMessage.AUTOPAY_REFUSED) {
                setState { copy(autopayError = false) }
                try {
                    val a = api.retryAutopay()
                    setState { copy(autopay = a) }
                } catch (e: ApiException) {
                    setState { copy(autopayError = true) }
                    throw e
                }
            }
            BillingEvent.DismissAutopayError, BillingEvent.DismissAutopayCharge -> setState { copy(autopayError = false) }
            is BillingEvent.SetPlayPrices -> setState { copy(storePrices = event.prices) }
            is BillingEvent.SetPlayCountry -> setState { copy(storeCountry = event.country) }
            is BillingEvent.ConfirmGoogle -> store(StoreReceiptDto("google", event.productId, event.token), event.silent)
            BillingEvent.GooglePending -> setState { copy(storeBusy = true) }
        }
    }

    /** Store receipts go to the backend, which verifies them; the stand-in refuses them. */
    private fun store(receipt: StoreReceiptDto, silent: Boolean) = viewModelScope.launch {
        // runCatching keeps the failure as a value, so the busy flag below is always cleared.
        val r = runCatching { api.confirmStore(receipt) }
        // A failed call keeps the previous autopay instead of resetting it.
        setState { copy(storeBusy = false, autopay = r.getOrNull() ?: autopay) }
        // Silent confirmations skip the refusal message.
        if (r.isFailure && !silent) notify(UserMessage.STORE_REFUSED)
    }

    private suspend fun loadOrders() {
        val o = api.orders()
        // The shown order is replaced by its fresh copy from the list when present and is
        // otherwise kept, so an order shown as unpaid becomes paid after a refresh.
        setState { copy(orders = o, order = o.firstOrNull { it.id == order?.id } ?: order) }
    }

    private suspend fun loadCards() {
        // The two requests run one after the other, and state changes only when both succeed.
        val a = api.autopay()
        val c = api.cards()
        setState { copy(autopay = a, cards = c) }
    }

    fun createOrder(planCode: String, promo: String?) = io {
        // Clearing first makes the processing screen show loading instead of an earlier order
        // until the new one arrives.
        setState { copy(order = null) }
        // The pay mode is sent by enum name, that is CARD or LINK.
        val o = api.createOrder(planCode, promo, current.payMode.name)
        setState { copy(order = o) }
    }

    fun refreshOrder() = io { loadOrders() }

    /**
     * Resets the card step so AddCardScreen opens on the number form.
     */
    fun startAddCard() = setState { copy(pendingCard = null) }

    fun addCard(number: String, expiry: String) = io(UserMessage.CARD_INVALID) {
        // The returned token marks the card as pending and switches the screen to the OTP step.
        val token = api.addCard(number, expiry).token
        setState { copy(pendingCard = token) }
    }

    fun confirmCard(otp: String, onDone: () -> Unit) = io(UserMessage.OTP_INVALID) {
        // Returns without any request when no card is pending.
        api.confirmCard(current.pendingCard ?: return@io, otp)
        setState { copy(pendingCard = null) }
        notify(UserMessage.CARD_ADDED)
        // onDone runs before the card reload, so closing the screen does not wait for it.
        onDone()
        loadCards()
    }

    fun enableAutopay(planCode: String, cardToken: String, promo: String?) = io {
        api.enableAutopay(planCode, cardToken, promo)
        // The reload brings back the autopay state, so the select screen can show Done for this
        // plan.
        loadCards()
    }
}
