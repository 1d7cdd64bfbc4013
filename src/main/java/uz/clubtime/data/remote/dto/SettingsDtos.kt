/*
 * Request and answer shapes for billing, store receipts, plugs and feedback. Most fields have
 * defaults, so one class serves both as the request, with only the needed fields set, and as the
 * decoded answer, where missing fields fall back to their defaults. Money amounts are whole Long
 * values.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.Serializable

/** One subscription plan; [price] in sums. */
@Serializable
data class PlanDto(val code: String, val name: String, val days: Int = 0, val lifetime: Boolean = false, val price: Long = 0)

/** A promo check: sent with code and plan, answered with the discount and the total. */
@Serializable
data class PromoDto(val code: String, val plan: String, val discount: Long = 0, val finalAmount: Long = 0)

/** A payment order; sent with plan, promo and method to create it, with id to cancel it. */
@Serializable
data class OrderDto(
    val id: String = "", val plan: String = "", val promo: String? = null, val method: String = "",
    val amount: Long = 0, val status: String = "", val createdAt: Long = 0,
)

/** A saved card (masked number); the add request carries number and expiry, the confirm request token and otp. */
@Serializable
data class CardDto(
    val token: String = "", val number: String = "", val expiry: String = "", val autopay: Boolean = false,
    val otp: String = "",
)

/**
 * Sent filled to enable autopay and empty to disable or retry; every answer is decoded into the
 * same shape.
 */
@Serializable
data class AutopayDto(val enabled: Boolean = false, val plan: String? = null, val cardToken: String? = null, val promo: String? = null)

/** A store purchase to confirm (Apple or Google). */
@Serializable
data class StoreReceiptDto(val store: String, val productId: String = "", val token: String)

/**
 * Sent with the credentials to connect and empty to disconnect; defaults let a status answer
 * without credentials decode.
 */
@Serializable
data class TuyaStatusDto(val connected: Boolean = false, val space: String = "", val accessId: String = "", val secret: String = "")

@Serializable
data class TuyaPlugDto(val id: String, val name: String = "", val on: Boolean = false)

@Serializable
data class FeedbackDto(val rating: Int, val text: String, val date: String)
