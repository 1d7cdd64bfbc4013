/*
 * Exercises shared UI pieces: the app-wide PIN lock screen, the stock PIN gate, strings switched
 * through LocalStrings together with snackbar messages, and money formatting. Each UI test first
 * stores a PIN hash, or an empty one, in AppPreferences through prefsWithPin. It then composes one
 * component and drives it by typing into the text field and clicking the unlock label. StockLock's
 * flags are reset before the lock and gate tests, so state left by an earlier test cannot leak in.
 */
package uz.clubtime.core

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.hashPin
import uz.clubtime.presentation.components.AppPinLockScreen
import uz.clubtime.presentation.components.AppSnackbarHost
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.mvi.UserMessage

@OptIn(ExperimentalTestApi::class)
class CoreTest {
    private val s = Strings.UZ

    /**
     * A blank pin, spaces included, stores an empty hash, which the components below treat as no
     * PIN at all.
     */
    private fun prefsWithPin(pin: String): AppPreferences =
        TestApp.start().get<AppPreferences>().apply { appPinHash = if (pin.isBlank()) "" else hashPin(pin) }

    @Test
    fun pinLockRefusesWrongPinAndUnlocksWithRightOne() = runComposeUiTest {
        prefsWithPin("1234")
        StockLock.appUnlocked = false
        var locked by mutableStateOf(true)
        // The lock screen reports success only through onUnlocked, so the local flag shows whether
        // it let the user in.
        setContent { if (locked) AppPinLockScreen(onUnlocked = { locked = false }) else Text("inside") }
        onNode(hasSetTextAction()).performTextInput("9999")
        onNodeWithText(s.pinUnlock).performClick()
        // Lets the refusal settle before checking for the wrong-PIN message.
        waitForIdle()
        onNodeWithText(s.pinWrong).assertExists()
        // A wrong PIN must not call onUnlocked.
        assertTrue(locked)
        onNode(hasSetTextAction()).performTextInput("1234")
        onNodeWithText(s.pinUnlock).performClick()
        onNodeWithText("inside").assertExists()
        // Besides calling back, a right PIN also sets StockLock.appUnlocked.
        assertTrue(StockLock.appUnlocked)
    }

    @Test
    fun blankPinMeansNoLock() = runComposeUiTest {
        prefsWithPin("")
        var locked by mutableStateOf(true)
        // With no PIN hash the lock screen calls onUnlocked at once, so the inside text shows
        // without any input.
        setContent { if (locked) AppPinLockScreen(onUnlocked = { locked = false }) else Text("inside") }
        onNodeWithText("inside").assertExists()
    }

    @Test
    fun stockGateAsksOnceAndRelocksWhenReset() = runComposeUiTest {
        prefsWithPin("1234")
        StockLock.unlocked = false
        var screen by mutableStateOf(1)
        // The content lambda reads screen, so changing it recomposes the gated content while the
        // gate stays open.
        setContent { StockPinGate(s.navBar, {}) { Text("stock $screen") } }
        onNodeWithText(s.stockPinHint).assertExists()
        onNodeWithText("stock 1").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextInput("1234")
        onNodeWithText(s.pinUnlock).performClick()
        onNodeWithText("stock 1").assertExists()
        screen = 2
        // Moving to another stock screen keeps the gate open: the PIN is asked once per unlock,
        // not once per screen.
        onNodeWithText("stock 2").assertExists()
        StockLock.unlocked = false // what the shells do when the last stock screen leaves
        waitForIdle()
        // Clearing StockLock.unlocked from outside is enough for the gate to show its PIN hint
        // again.
        onNodeWithText(s.stockPinHint).assertExists()
    }

    @Test
    fun stockGateOpensWithoutPin() = runComposeUiTest {
        prefsWithPin("")
        StockLock.unlocked = false
        setContent { StockPinGate(s.navBar, {}) { Text("stock") } }
        onNodeWithText("stock").assertExists()
        // Without a PIN the content opens, but the gate does not mark itself unlocked.
        assertFalse(StockLock.unlocked)
    }

    @Test
    fun languageSwitchChangesTextsAndMessages() = runComposeUiTest {
        prefsWithPin("1234")
        var lang by mutableStateOf(AppLanguage.UZ)
        var message by mutableStateOf(false)
        setContent {
            // Texts come from LocalStrings, so changing lang swaps every text in this tree at the
            // next recomposition.
            CompositionLocalProvider(LocalStrings provides Strings.of(lang)) {
                val host = remember { SnackbarHostState() }
                CompositionLocalProvider(LocalSnackbarController provides rememberSnackbarController(host)) {
                    AppPinLockScreen(onUnlocked = {})
                    // The collector is added only after the switch to Russian, so the snackbar
                    // must show the message in Russian.
                    if (message) CollectMessages(flowOf(UserMessage.NO_INTERNET))
                    AppSnackbarHost(host)
                }
            }
        }
        onNodeWithText(Strings.UZ.pinLockTitle).assertExists()
        lang = AppLanguage.RU
        onNodeWithText(Strings.RU.pinLockTitle).assertExists()
        onNodeWithText(Strings.UZ.pinLockTitle).assertDoesNotExist()
        message = true
        waitUntil(timeoutMillis = 3_000) { onAllNodesWithText(Strings.RU.noInternet).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun moneyHasGroupedThousands() {
        // Digits are grouped in threes from the right; the minus sign stays in front, and values
        // under 1 000 get no separator.
        assertEquals("150 000", formatMoney(150_000))
        assertEquals("1 250 000", formatMoney(1_250_000))
        assertEquals("-5 000", formatMoney(-5_000))
        assertEquals("950", formatMoney(950))
    }
}
