/*
 * Checks the bar against a fresh app from TestApp.start. A shared helper seeds two categories and
 * two products. One test sells through ProductRepository and reads back the stock and the receipt;
 * two render the bar's navigation entries in Compose. The stock entry sits behind the PIN gate, so
 * that test types the PIN before looking at the list. The phone entries run with a blank PIN hash
 * and must open at once. Each test starts its own app, so the seeded rows are the only ones
 * present.
 */
package uz.clubtime.bar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation3.runtime.NavKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.hashPin
import uz.clubtime.desktop.BarStockEntry
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarCategoriesRouteEntry
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductRouteEntry
import uz.clubtime.presentation.navigation.BarStockRoute

@OptIn(ExperimentalTestApi::class)
class BarTest {
    private val s = Strings.UZ

    /**
     * An empty pin stores an empty hash, which the phone test relies on to open without a PIN; any
     * other pin is stored hashed. The sale test's numbers show Cola has price 8 000 and stock 10,
     * and Chips has price 5 000 and stock 2.
     */
    private fun repoWithColaAndChips(pin: String = ""): Pair<ProductRepository, List<Product>> {
        val koin = TestApp.start()
        koin.get<AppPreferences>().appPinHash = if (pin.isEmpty()) "" else hashPin(pin)
        val repo = koin.get<ProductRepository>()
        repo.saveCategory(BarCategory("d", "Drinks"))
        repo.saveCategory(BarCategory("s", "Snacks"))
        val cola = Product("cola", "Cola", "d", 8_000, 10)
        val chips = Product("chips", "Chips", "s", 5_000, 2)
        repo.saveProduct(cola)
        repo.saveProduct(chips)
        return repo to listOf(cola, chips)
    }

    @Test
    fun saleDecrementsStockAndRecordsOneReceipt() = runBlocking {
        val (repo, products) = repoWithColaAndChips()
        val (cola, chips) = products
        // One checkout with two lines must succeed and, as the checks below show, produce exactly
        // one receipt holding both lines.
        assertTrue(repo.checkout(listOf(cola to 3, chips to 1), PayMethod.CASH))
        // Stock drops by the quantity sold: Cola 10 − 3 = 7, Chips 2 − 1 = 1.
        assertEquals(mapOf("Chips" to 1L, "Cola" to 7L), repo.observeProducts().first().associate { it.name to it.stock })
        val now = Clock.System.now()
        // A two-hour window around now catches the receipt just written; single fails if the sale
        // was split into more than one receipt.
        val receipt = repo.observeReceiptLinesBetween(now - 1.hours, now + 1.hours, 50).first().single()
        assertEquals(PayMethod.CASH, receipt.payMethod)
        // Line amounts are quantity times price (3 × 8 000 = 24 000, 1 × 5 000), sorted by amount
        // so the check does not depend on the order in which lines come back.
        assertEquals(
            listOf(Triple("Cola", 3L, 24_000L), Triple("Chips", 1L, 5_000L)),
            receipt.lines.map { Triple(it.productName, it.qty.toLong(), it.amount) }.sortedByDescending { it.third },
        )
    }

    @Test
    fun stockGateOpensLowFirstListAfterPin() = runComposeUiTest {
        repoWithColaAndChips("1234")
        // Reset so the gate starts locked whatever an earlier test left in StockLock.
        StockLock.unlocked = false
        val backStack = mutableStateListOf<NavKey>(BarStockRoute("LOW"))
        setContent { BarStockEntry(s, backStack)(BarStockRoute("LOW")) }
        // No product row may show before the PIN is entered.
        assertTrue(onAllNodesWithText("Cola").fetchSemanticsNodes().isEmpty())
        onNode(hasSetTextAction()).performTextInput("1234")
        onNodeWithText(s.pinUnlock).performClick()
        // The list loads asynchronously after unlocking, hence the wait.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Cola").fetchSemanticsNodes().isNotEmpty() }
        val y = { name: String -> onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // On the LOW route Chips, with stock 2, must be drawn above Cola, with stock 10.
        assertTrue(y("Chips") < y("Cola"))
    }

    @Test
    fun phoneCategoryAndProductEntriesOpenWithoutPin() = runComposeUiTest {
        repoWithColaAndChips()
        val backStack = mutableStateListOf<NavKey>(BarCategoriesRoute)
        // This state decides which entry is composed, so assigning it moves the test from the
        // category list to a product screen.
        var route: NavKey by mutableStateOf(BarCategoriesRoute)
        setContent {
            when (val r = route) {
                is BarProductRoute -> BarProductRouteEntry(s, backStack)(r)
                else -> BarCategoriesRouteEntry(s, backStack)(BarCategoriesRoute)
            }
        }
        // The category list has loaded once the Snacks category shows.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Snacks").fetchSemanticsNodes().isNotEmpty() }
        // Opens Cola's product screen; the barRental label appearing shows it rendered without
        // asking for a PIN.
        route = BarProductRoute("cola")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(s.barRental).fetchSemanticsNodes().isNotEmpty() }
    }
}
