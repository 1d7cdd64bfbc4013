/*
 * Billing routes as extensions on TimeClubApi; each one gets or posts a single path and decodes
 * the answer. Request bodies reuse the response DTOs, filling only the fields the action needs and
 * leaving the rest at their defaults. Disable and retry send an empty AutopayDto. A card is added
 * in two steps, addCard then confirmCard.
 */
package uz.clubtime.data.remote.api

import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.OrderDto
import uz.clubtime.data.remote.dto.PlansResponseDto
import uz.clubtime.data.remote.dto.PromoDto
import uz.clubtime.data.remote.dto.StoreReceiptDto

suspend fun TimeClubApi.plans(): PlansResponseDto = get("/billing/plans")
suspend fun TimeClubApi.checkPromo(code: String, plan: String): PromoDto = post("/billing/promo", PromoDto(code, plan))
suspend fun TimeClubApi.createOrder(plan: String, promo: String?, method: String): OrderDto =
    post("/billing/orders", OrderDto(plan = plan, promo = promo, method = method))
suspend fun TimeClubApi.orders(): List<OrderDto> = get("/billing/orders")
/**
 * Only id is set in the body; the answer is decoded as an order.
 */
suspend fun TimeClubApi.cancelOrder(id: String): OrderDto = post("/billing/orders/cancel", OrderDto(id = id))
suspend fun TimeClubApi.cards(): List<CardDto> = get("/billing/cards")
/** Starts adding a card; the answer's token goes with the OTP to [confirmCard]. */
suspend fun TimeClubApi.addCard(number: String, expiry: String): CardDto = post("/billing/cards", CardDto(number = number, expiry = expiry))
suspend fun TimeClubApi.confirmCard(token: String, otp: String): CardDto = post("/billing/cards/confirm", CardDto(token = token, otp = otp))
suspend fun TimeClubApi.autopay(): AutopayDto = get("/billing/autopay")
suspend fun TimeClubApi.enableAutopay(plan: String, cardToken: String, promo: String?): AutopayDto =
    post("/billing/autopay/enable", AutopayDto(true, plan, cardToken, promo))
suspend fun TimeClubApi.disableAutopay(): AutopayDto = post("/billing/autopay/disable", AutopayDto())
suspend fun TimeClubApi.retryAutopay(): AutopayDto = post("/billing/autopay/retry", AutopayDto())
/**
 * The receipt goes out as is, and the answer is decoded as the autopay state.
 */
suspend fun TimeClubApi.confirmStore(receipt: StoreReceiptDto): AutopayDto = post("/billing/store", receipt)
