// Stand-in for the billing service (plans, promo codes, orders, cards, autopay, store receipts); the club stays unpaid.
package uz.clubtime.stubs

import kotlinx.serialization.encodeToString
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.OrderDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.PlansResponseDto
import uz.clubtime.data.remote.dto.PromoDto
import java.util.UUID

/**
 * Billing stand-in: plans, promo SPRING (20% off), orders, cards with OTP (any 6 digits), autopay.
 * It answers unpaid: orders stay unpaid, autopay charges and store receipts are refused (402).
 */
fun StubServer.installBilling() {
    val plans = listOf(
        PlanDto("standart", "Standart", 30, false, 150_000),
        PlanDto("yillik", "Yillik", 365, false, 1_500_000),
        PlanDto("cheksiz", "Cheksiz", 0, true, 4_000_000),
    )
    val promos = mapOf("SPRING" to 20)
    val orders = mutableListOf<OrderDto>()
    val cards = mutableListOf<CardDto>()
    val pending = mutableMapOf<String, CardDto>()
    var autopay = AutopayDto()
    val unpaid = StubResponse(402, """{"error":"unpaid"}""")
    fun promo(code: String?, plan: String): PromoDto? {
        val p = plans.firstOrNull { it.code == plan } ?: return null
        val pct = promos[code?.uppercase()] ?: return null
        val d = p.price * pct / 100
        return PromoDto(code!!.uppercase(), plan, d, p.price - d)
    }
    fun cardsJson() = stubJson.encodeToString(cards.map { it.copy(autopay = autopay.enabled && it.token == autopay.cardToken) })

    route("GET", "/billing/plans") { ok(stubJson.encodeToString(PlansResponseDto(plans, 12_700.0, autopay = true))) }
    route("POST", "/billing/promo") { req ->
        val q = stubJson.decodeFromString<PromoDto>(req.body)
        promo(q.code, q.plan)?.let { ok(stubJson.encodeToString(it)) } ?: StubResponse(404, """{"error":"unknown promo"}""")
    }
    route("GET", "/billing/orders") { ok(stubJson.encodeToString(orders.reversed())) }
    route("POST", "/billing/orders") { req ->
        val q = stubJson.decodeFromString<OrderDto>(req.body)
        val plan = plans.firstOrNull { it.code == q.plan } ?: return@route StubResponse(404, """{"error":"unknown plan"}""")
        val order = q.copy(
            id = UUID.randomUUID().toString().take(8), amount = promo(q.promo, plan.code)?.finalAmount ?: plan.price,
            status = "unpaid", createdAt = System.currentTimeMillis(),
        )
        orders += order
        ok(stubJson.encodeToString(order))
    }
    route("POST", "/billing/orders/cancel") { req ->
        val id = stubJson.decodeFromString<OrderDto>(req.body).id
        val i = orders.indexOfFirst { it.id == id && it.status == "unpaid" }
        if (i < 0) return@route StubResponse(404, """{"error":"no unpaid order"}""")
        orders[i] = orders[i].copy(status = "cancelled")
        ok(stubJson.encodeToString(orders[i]))
    }
    route("GET", "/billing/cards") { ok(cardsJson()) }
    route("POST", "/billing/cards") { req ->
        val q = stubJson.decodeFromString<CardDto>(req.body)
        if (q.number.length != 16 || !Regex("\\d\\d/\\d\\d").matches(q.expiry)) return@route StubResponse(400, """{"error":"bad card"}""")
        val card = CardDto(UUID.randomUUID().toString(), q.number.take(4) + " **** **** " + q.number.takeLast(4), q.expiry)
        pending[card.token] = card
        ok(stubJson.encodeToString(card))
    }
    route("POST", "/billing/cards/confirm") { req ->
        val q = stubJson.decodeFromString<CardDto>(req.body)
        val card = pending[q.token]
        if (card == null || !Regex("\\d{6}").matches(q.otp)) return@route StubResponse(400, """{"error":"bad otp"}""")
        cards += card
        pending.remove(q.token)
        ok(stubJson.encodeToString(card))
    }
    route("GET", "/billing/autopay") { ok(stubJson.encodeToString(autopay)) }
    route("POST", "/billing/autopay/enable") { req ->
        val q = stubJson.decodeFromString<AutopayDto>(req.body)
        if (cards.none { it.token == q.cardToken }) return@route StubResponse(404, """{"error":"no card"}""")
        autopay = q.copy(enabled = true)
        ok(stubJson.encodeToString(autopay))
    }
    route("POST", "/billing/autopay/disable") { autopay = AutopayDto(); ok(stubJson.encodeToString(autopay)) }
    route("POST", "/billing/autopay/retry") { unpaid }
    route("POST", "/billing/store") { unpaid }
}
