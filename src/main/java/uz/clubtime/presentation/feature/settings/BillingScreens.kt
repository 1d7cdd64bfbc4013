/*
 * Billing screens that all obtain BillingViewModel through billingVm, which also routes the view
 * model's messages to the UI. Payment moves from the paywall (plan and promo) to the pay method
 * and then to processing, where the order is created. Amounts are passed forward as arguments
 * instead of being read again from state. Payment history, saved cards, adding a card with an OTP
 * step, and choosing a card for autopay hang off this flow. Each screen starts its own loads in
 * LaunchedEffect and draws whatever the state holds.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame

/**
 * Formats the amount with formatMoney and appends the localized currency label.
 */
internal fun money(v: Long, s: Strings) = "${formatMoney(v)} ${s.payCurrency}"

/**
 * Lifetime plans show the lifetime label instead of a day count.
 */
private fun period(p: PlanDto, s: Strings) = if (p.lifetime) s.planLifetime else s.planDays(p.days)

/**
 * Each call also starts collecting the view model's events, so every screen that uses it shows
 * their messages.
 */
@Composable
private fun billingVm(): BillingViewModel = koinViewModel<BillingViewModel>().also { CollectMessages(it.events) }

/** A clickable row with a radio mark on the left. */
@Composable
private fun Choice(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        content()
    }

@Composable
fun PaywallSheet(
    onBack: () -> Unit,
    initialPromo: String?,
    onPay: (planCode: String, promoCode: String?, discount: Long, finalAmount: Long) -> Unit,
    onPaymentHistory: () -> Unit,
    onAutopay: (planCode: String, promoCode: String?) -> Unit,
    onMyCards: () -> Unit,
) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Runs once when the sheet enters composition: it loads plans and prefills the promo field
    // with any incoming code.
    LaunchedEffect(Unit) {
        vm.onEvent(BillingEvent.Load)
        initialPromo?.let { vm.onEvent(BillingEvent.SetPromoInput(it)) }
    }
    // Keyed on whether plans are empty, so it runs again once plans arrive. ApplyPromo returns
    // early while there is no plan, so the incoming promo is checked only after the load.
    LaunchedEffect(st.plans.isEmpty()) {
        if (initialPromo != null && st.plans.isNotEmpty()) vm.onEvent(BillingEvent.ApplyPromo)
    }
    ScreenFrame(s.paywallTitle, onBack, actions = {
        TextButton(onPaymentHistory) { Text(s.payHistory) }
        TextButton(onMyCards) { Text(s.myCards) }
    }) {
        // plan is the selected plan or else the first one, so the first plan is marked when the
        // user has picked nothing.
        val plan = st.plan
        st.plans.forEach { p ->
            Choice(p.code == plan?.code, { vm.onEvent(BillingEvent.SelectPlan(p.code)) }) {
                Text("${p.name} · ${period(p, s)}", Modifier.weight(1f), color = AppTheme.colors.text)
                Text(money(p.price, s), color = AppTheme.colors.text)
            }
        }
        // The rate shows only once the backend has sent a positive value, and it is truncated to
        // whole units for display.
        if (st.usdRate > 0) LabelValue(s.usdRate, money(st.usdRate.toLong(), s))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(st.promoInput, { vm.onEvent(BillingEvent.SetPromoInput(it)) }, Modifier.weight(1f),
                label = { Text(s.promoCode) }, singleLine = true)
            Button({ vm.onEvent(BillingEvent.ApplyPromo) }) { Text(s.promoApply) }
            // Clear appears only while a checked promo is applied, not for text that is merely
            // typed.
            if (st.promo != null) TextButton({ vm.onEvent(BillingEvent.ClearPromo) }) { Text(s.promoClear) }
        }
        // Totals and pay buttons need a plan, so they stay hidden until plans load.
        if (plan == null) return@ScreenFrame
        val promo = st.promo
        if (promo != null) LabelValue(s.payDiscount, money(promo.discount, s))
        // Shows the promo's final amount when one is applied, else the plan price. For example, a
        // price of 100000 with a promo final of 80000 shows 80000 under a discount line.
        LabelValue(s.payTotal, money(promo?.finalAmount ?: plan.price, s))
        // Pay hands the plan code, promo code, discount (0 without a promo) and final amount to
        // navigation, so later screens do not recompute them.
        Button({ onPay(plan.code, promo?.code, promo?.discount ?: 0, promo?.finalAmount ?: plan.price) }) { Text(s.payNow) }
        if (st.autopayOffered) OutlinedButton({ onAutopay(plan.code, promo?.code) }) { Text(s.autopayTitle) }
    }
}

@Composable
fun PayMethodScreen(
    planCode: String,
    preAppliedPromoCode: String?,
    preAppliedDiscount: Long,
    preAppliedFinalAmount: Long,
    onBack: () -> Unit,
    onProcess: (planName: String, lifetime: Boolean, days: Int, baseAmount: Long, promo: String?, discount: Long, total: Long) -> Unit,
    onBackToStart: () -> Unit,
) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Loads plans only if this view model holds none yet; the plan is needed for its name and base
    // price.
    LaunchedEffect(Unit) { if (st.plans.isEmpty()) vm.onEvent(BillingEvent.Load) }
    ScreenFrame(s.payMethodTitle, onBack) {
        // Until a plan with planCode is found, including when the code is not in the list, only
        // the loading text shows.
        val plan = st.plans.firstOrNull { it.code == planCode } ?: return@ScreenFrame Text(s.loadingText, color = AppTheme.colors.muted)
        LabelValue(s.planLabel, "${plan.name} · ${period(plan, s)}")
        LabelValue(s.payBase, money(plan.price, s))
        preAppliedPromoCode?.let { LabelValue(s.promoCode, it) }
        // The discount line appears only for a positive discount; the total is always the amount
        // received from the paywall.
        if (preAppliedDiscount > 0) LabelValue(s.payDiscount, money(preAppliedDiscount, s))
        LabelValue(s.payTotal, money(preAppliedFinalAmount, s))
        // One choice per PayMode entry, stored in the view model and read later when the order is
        // created.
        PayMode.entries.forEach { m ->
            Choice(st.payMode == m, { vm.onEvent(BillingEvent.SetPayMode(m)) }) {
                Text(if (m == PayMode.CARD) s.payModeCard else s.payModeLink, color = AppTheme.colors.text)
            }
        }
        // onProcess passes the plan's details and the amounts received from the paywall; the pay
        // mode stays in the view model.
        Button({
            onProcess(plan.name, plan.lifetime, plan.days, plan.price, preAppliedPromoCode, preAppliedDiscount, preAppliedFinalAmount)
        }) { Text(s.payContinue) }
        TextButton(onBackToStart) { Text(s.backToStart) }
    }
}

@Composable
fun PayProcessScreen(
    planCode: String,
    planName: String,
    lifetime: Boolean,
    days: Int,
    baseAmount: Long,
    discount: Long,
    finalAmount: Long,
    promoCode: String?,
    onBack: () -> Unit,
    onBackToStart: () -> Unit,
) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Keyed on plan and promo, so an order is created on entry and again only if that pair
    // changes. createOrder clears the old order first and uses this view model's pay mode.
    LaunchedEffect(planCode, promoCode) { vm.createOrder(planCode, promoCode) }
    ScreenFrame(s.payProcessTitle, onBack) {
        LabelValue(s.planLabel, "$planName · ${if (lifetime) s.planLifetime else s.planDays(days)}")
        LabelValue(s.payBase, money(baseAmount, s))
        promoCode?.let { LabelValue(s.promoCode, it) }
        if (discount > 0) LabelValue(s.payDiscount, money(discount, s))
        LabelValue(s.payTotal, money(finalAmount, s))
        // The amounts above come from arguments and show at once; order number, status and refresh
        // wait for the created order.
        val o = st.order ?: return@ScreenFrame Text(s.loadingText, color = AppTheme.colors.muted)
        LabelValue(s.orderNo, o.id)
        LabelValue(s.orderStatus, orderStatus(o.status, s))
        // refreshOrder reloads the order list and replaces the shown order with the copy that has
        // the same id.
        Button(vm::refreshOrder) { Text(s.refreshStatus) }
        TextButton(onBackToStart) { Text(s.backToStart) }
    }
}

/**
 * Any status other than paid or cancelled, including unknown ones, shows as unpaid.
 */
private fun orderStatus(status: String, s: Strings) = when (status) {
    "paid" -> s.orderPaid
    "cancelled" -> s.orderCancelled
    else -> s.orderUnpaid
}

@Composable
fun PaymentHistoryScreen(onBack: () -> Unit, onMyCards: () -> Unit) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Runs once on entry; cancelling an order reloads the list again.
    LaunchedEffect(Unit) { vm.onEvent(BillingEvent.LoadOrders) }
    ScreenFrame(s.payHistory, onBack, actions = { TextButton(onMyCards) { Text(s.myCards) } }) {
        if (st.orders.isEmpty()) Text(s.empty, color = AppTheme.colors.muted)
        // weight lets the list take the remaining height under the empty text.
        LazyColumn(Modifier.weight(1f)) {
            items(st.orders, key = { it.id }) { o ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Creation time is formatted as day.month.year hours:minutes, followed by
                        // the plan.
                        Text("${java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(o.createdAt)} · ${o.plan}", color = AppTheme.colors.text)
                        Text("${money(o.amount, s)} · ${orderStatus(o.status, s)}", color = AppTheme.colors.muted)
                    }
                    // Only unpaid orders offer cancel. CancelOrder reloads the list, so the button
                    // disappears once the backend changes the status.
                    if (o.status == "unpaid") TextButton({ vm.onEvent(BillingEvent.CancelOrder(o.id)) }) { Text(s.orderCancel) }
                }
            }
        }
    }
}

@Composable
fun MyCardsScreen(onBack: () -> Unit, onAddCard: () -> Unit) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // RefreshAutopay loads the autopay status and the card list together.
    LaunchedEffect(Unit) { vm.onEvent(BillingEvent.RefreshAutopay) }
    ScreenFrame(s.myCards, onBack, actions = { TextButton(onAddCard) { Text(s.addCard) } }) {
        if (st.cards.isEmpty()) Text(s.noCards, color = AppTheme.colors.muted)
        // The right side stays empty for cards that are not used for autopay.
        st.cards.forEach { c -> LabelValue("${c.number} · ${c.expiry}", if (c.autopay) s.autopayOn else "") }
        // Offered only while autopay is enabled; the view model replaces the autopay state with
        // the backend's reply.
        if (st.autopay.enabled) TextButton({ vm.onEvent(BillingEvent.DisableAutopay) }) { Text(s.autopayOff) }
    }
}

@Composable
fun AddCardScreen(onBack: () -> Unit, onClose: () -> Unit) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Card fields live in the screen, not the view model, and are kept only while this screen
    // stays in composition.
    var number by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // Clears any pending card left from an earlier attempt, so the form starts at the number step.
    LaunchedEffect(Unit) { vm.startAddCard() }
    ScreenFrame(s.addCard, onBack) {
        // pendingCard switches the form. Null asks for number and expiry; a token means the code
        // was sent and the OTP is asked for.
        if (st.pendingCard == null) {
            // Keeps digits only, at most 16.
            OutlinedTextField(number, { number = it.filter(Char::isDigit).take(16) }, label = { Text(s.cardNumber) }, singleLine = true)
            // Limited to five characters, enough for a form such as MM/YY.
            OutlinedTextField(expiry, { expiry = it.take(5) }, label = { Text(s.cardExpiry) }, singleLine = true)
            Button({ vm.addCard(number, expiry) }) { Text(s.sendCode) }
        } else {
            Text(s.otpSent, color = AppTheme.colors.muted)
            OutlinedTextField(otp, { otp = it.filter(Char::isDigit).take(6) }, label = { Text(s.otpCode) }, singleLine = true)
            // confirmCard calls onClose after the backend accepts the code, then reloads the
            // cards.
            Button({ vm.confirmCard(otp, onClose) }) { Text(s.confirmCode) }
        }
    }
}

@Composable
fun AutopayCardSelectScreen(
    planCode: String,
    promo: String?,
    onBack: () -> Unit,
    onAddCard: () -> Unit,
    onDone: () -> Unit,
) {
    val s = LocalStrings.current
    val vm = billingVm()
    val st by vm.state.collectAsState()
    // Token of the chosen card, held locally until Enable is pressed.
    var picked by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.onEvent(BillingEvent.RefreshAutopay) }
    ScreenFrame(s.autopayTitle, onBack, actions = { TextButton(onAddCard) { Text(s.addCard) } }) {
        LabelValue(s.planLabel, planCode)
        if (st.cards.isEmpty()) Text(s.noCards, color = AppTheme.colors.muted)
        st.cards.forEach { c ->
            Choice(picked == c.token, { picked = c.token }) {
                Text(c.number, Modifier.weight(1f), color = AppTheme.colors.text)
                if (c.autopay) Text(s.autopayOn, color = AppTheme.colors.free)
            }
        }
        // Disabled until a card is picked; it sends the picked token together with this plan and
        // promo.
        Button({ picked?.let { vm.enableAutopay(planCode, it, promo) } }, enabled = picked != null) { Text(s.autopayEnable) }
        // Done appears only once the backend reports autopay enabled for this same plan, which
        // happens after enableAutopay reloads the autopay state.
        if (st.autopay.enabled && st.autopay.plan == planCode) Button(onDone) { Text(s.doneButton) }
    }
}
