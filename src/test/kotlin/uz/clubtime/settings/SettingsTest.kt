/*
 * Exercises billing through BillingViewModel against the server the test app talks to: promo
 * codes, orders, cards with autopay. It also checks the plug link that follows station sessions,
 * and the settings screen's language and PIN controls in Compose. Billing tests send events or
 * call view model methods, then wait on state through await, since replies arrive asynchronously.
 * The plug test drives a MutableStateFlow of stations, polls the plug through the API, and
 * switches the API address to force one failure.
 */
package uz.clubtime.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.hashPin
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.api.tuyaPlugs
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationSession
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.feature.settings.BillingEvent
import uz.clubtime.presentation.feature.settings.BillingState
import uz.clubtime.presentation.feature.settings.BillingViewModel
import uz.clubtime.presentation.feature.settings.SettingsScreen
import uz.clubtime.presentation.feature.settings.tuya.TuyaRepository
import uz.clubtime.presentation.mvi.UserMessage

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    /**
     * Builds the view model with its dependency resolved from a freshly started app.
     */
    private fun vm() = BillingViewModel(TestApp.start().get())

    /**
     * Suspends until a state passes test and returns that state; fails after 5 s.
     */
    private suspend fun BillingViewModel.await(test: (BillingState) -> Boolean) = withTimeout(5000) { state.first(test) }

    @Test
    fun promoSpringLowersTheTotalAndAnUnknownOneIsRefused() = runBlocking<Unit> {
        val vm = vm()
        vm.onEvent(BillingEvent.Load)
        // Plans must load first, since the promo is priced against the chosen plan.
        val price = vm.await { it.plans.isNotEmpty() }.plan!!.price
        vm.onEvent(BillingEvent.SetPromoInput("spring"))
        vm.onEvent(BillingEvent.ApplyPromo)
        val promo = vm.await { it.promo != null }.promo!!
        // A known promo gives a final amount above zero and below the price, equal to the price
        // minus the discount.
        assertTrue(promo.finalAmount in 1 until price)
        assertEquals(price - promo.discount, promo.finalAmount)
        vm.onEvent(BillingEvent.SetPromoInput("NOSUCH"))
        vm.onEvent(BillingEvent.ApplyPromo)
        // An unknown code is reported as PROMO_INVALID and clears the promo applied before.
        assertEquals(UserMessage.PROMO_INVALID, withTimeout(5000) { vm.events.first() })
        assertEquals(null, vm.current.promo)
    }

    @Test
    fun anOrderStaysUnpaidAndCanBeCancelled() = runBlocking<Unit> {
        val vm = vm()
        vm.onEvent(BillingEvent.SetPayMode(uz.clubtime.presentation.feature.settings.PayMode.LINK))
        // In LINK mode a new order stays unpaid; 120 000 is the amount the server charges for this
        // plan and code.
        vm.createOrder("standart", "SPRING")
        val order = vm.await { it.order != null }.order!!
        assertEquals("unpaid", order.status)
        assertEquals(120_000L, order.amount)
        // Refreshing keeps the order unpaid and lists it among orders.
        vm.refreshOrder()
        assertEquals("unpaid", vm.await { s -> s.orders.any { it.id == order.id } }.order!!.status)
        // Cancelling turns the listed order to cancelled and emits ORDER_CANCELLED.
        vm.onEvent(BillingEvent.CancelOrder(order.id))
        vm.await { s -> s.orders.any { it.id == order.id && it.status == "cancelled" } }
        assertEquals(UserMessage.ORDER_CANCELLED, withTimeout(5000) { vm.events.first() })
    }

    @Test
    fun aCardIsAddedWithItsOtpAndTakesAutopay() = runBlocking<Unit> {
        val vm = vm()
        // Adding a card first only creates a pending card; confirmCard with the code completes it.
        vm.addCard("8600123412345678", "12/29")
        vm.await { it.pendingCard != null }
        var closed = false
        // The callback runs once the card is confirmed, and closed records that.
        vm.confirmCard("123456") { closed = true }
        // Takes the last card, expecting the newly added one to come last in the list.
        val card = vm.await { s -> s.cards.any { it.number.endsWith("5678") } }.cards.last()
        assertTrue(closed)
        vm.enableAutopay("standart", card.token, null)
        // Autopay must be on both for the account and on the chosen card.
        vm.await { s -> s.autopay.enabled && s.cards.single { it.token == card.token }.autopay }
        vm.onEvent(BillingEvent.RetryAutopay)
        // A retry ends with autopayError set, which the test waits for.
        vm.await { it.autopayError }
    }

    @Test
    fun aLinkedPlugFollowsTheSessionAndAFailureIsReported() = runBlocking<Unit> {
        val koin = TestApp.start()
        val repo = koin.get<TuyaRepository>()
        val api = koin.get<TimeClubApi>()
        // Connects and links plug-2 to station pc1, so pc1's sessions switch that plug.
        repo.connect("id", "secret", "Club")
        repo.link("plug-2", "pc1")
        // Station pc1 gets a session started now when busy, and none when idle.
        fun pc(busy: Boolean) = listOf(Station("pc1", "PC-1", "PC", StationType.PC, 10_000, emptyList(),
            if (busy) StationSession(Clock.System.now()) else null, null))
        val stations = MutableStateFlow(pc(false))
        var failures = 0
        // UNDISPATCHED runs followSessions at once up to its first suspension, so it is listening
        // before the first state change; each reported failure bumps the counter.
        val job = launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { repo.followSessions(stations) { failures++ } }
        suspend fun plugOn() = api.tuyaPlugs().single { it.id == "plug-2" }.on
        stations.value = pc(true)
        // Polls the plug every 20 ms until it turns on after pc1 becomes busy, then until it turns
        // off after pc1 goes idle.
        withTimeout(5000) { while (!plugOn()) kotlinx.coroutines.delay(20) }
        stations.value = pc(false)
        withTimeout(5000) { while (plugOn()) kotlinx.coroutines.delay(20) }
        val url = System.getProperty("clubtime.api")
        // An unreachable API makes the next switch fail, which must come back through the failure
        // callback.
        System.setProperty("clubtime.api", "http://127.0.0.1:1")
        try {
            stations.value = pc(true)
            withTimeout(5000) { while (failures == 0) kotlinx.coroutines.delay(20) }
        } finally {
            // Restores the API address and cancels the follower; otherwise runBlocking would keep
            // waiting on the still-running child job.
            System.setProperty("clubtime.api", url)
            job.cancel()
        }
        // The single state change yields exactly one failure report.
        assertEquals(1, failures)
    }

    @Test
    fun settingsChangeLanguageAndSetAndClearThePin() = runComposeUiTest {
        val prefs = TestApp.start().get<AppPreferences>()
        var lang by mutableStateOf(AppLanguage.UZ)
        setContent {
            CompositionLocalProvider(LocalStrings provides Strings.of(lang)) {
                // Only the language callback is wired; it sets lang, so the screen recomposes in
                // Russian.
                SettingsScreen(lang, ThemeMode.SYSTEM, { lang = it }, {}, false, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
        // The Russian option is found by its Uzbek label; after the click the language heading
        // shows in Russian.
        onNodeWithText(Strings.UZ.langRu).performClick()
        onNodeWithText(Strings.RU.settingsLanguage).assertExists()
        onNode(hasSetTextAction()).performTextInput("4321")
        onNodeWithText(Strings.RU.pinSet).performClick()
        // Setting the PIN stores its hash; clearing it stores an empty string, which means no PIN.
        assertEquals(hashPin("4321"), prefs.appPinHash)
        onNodeWithText(Strings.RU.pinClear).performClick()
        assertEquals("", prefs.appPinHash)
    }
}
