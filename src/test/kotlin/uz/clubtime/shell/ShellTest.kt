/*
 * Tests drive the shells through system properties, AWT key events and preferences, then read the
 * semantics tree. The start helper sets the clubtime.startTab and clubtime.startRoute properties
 * before TestApp.start. The desktop helper composes the desktop shell in Uzbek with a light theme,
 * matching the s strings used to find texts. The count and selected helpers report which texts
 * show and which tab is selected. tearDown clears the properties, resets the paid flag and stops
 * Koin after every test, so none of it carries into the next one.
 */
package uz.clubtime.shell

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import uz.clubtime.ShellArgs
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.hashPin
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.navigation.AppNavigation
import uz.clubtime.stubs.StubServer

/** The two shells through the real Koin module: start tab, start route, keys, phone bar, deep link. */
@OptIn(ExperimentalTestApi::class)
class ShellTest {
    private val s = Strings.UZ

    @AfterTest
    fun tearDown() {
        // Clears both start properties so a later test opens on the default tab and route.
        listOf("clubtime.startTab", "clubtime.startRoute").forEach(System::clearProperty)
        TestApp.stub.paid = false
        // stopKoin closes the global Koin context that this test's start opened.
        stopKoin()
    }

    /**
     * Each property is set only when given, and always before the app starts.
     */
    private fun start(tab: String? = null, route: String? = null): Koin {
        tab?.let { System.setProperty("clubtime.startTab", it) }
        route?.let { System.setProperty("clubtime.startRoute", it) }
        return TestApp.start()
    }

    private fun ComposeUiTest.desktop() = setContent {
        AppTheme(ThemeMode.LIGHT) { DesktopNavigation(ShellArgs(AppLanguage.UZ, ThemeMode.LIGHT, {}, {}, true, {})) }
    }

    private fun ComposeUiTest.count(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * A tab counts as selected when some node carries both its label and the selected state.
     */
    private fun ComposeUiTest.selected(label: String) =
        onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    /** Sends a key press through AWT, where the desktop shell listens. */
    private fun ComposeUiTest.press(code: Int, mods: Int = 0) {
        // The event is built with a bare Component as its source and dispatched on the UI thread
        // through the current KeyboardFocusManager; waitForIdle then lets the shell react before
        // the next check.
        runOnUiThread {
            val src = object : Component() {}
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .dispatchEvent(KeyEvent(src, KeyEvent.KEY_PRESSED, 0L, mods, code, KeyEvent.CHAR_UNDEFINED))
        }
        waitForIdle()
    }

    @Test
    fun startTabOpensThatTabInAnyCase() = runComposeUiTest {
        // The mixed-case value still selects the bar tab.
        start(tab = "bAr")
        desktop()
        waitUntil(timeoutMillis = 5_000) { selected(s.navBar) }
    }

    @Test
    fun startRouteOpensItsScreenAndEscapePopsOnlyAboveRoot() = runComposeUiTest {
        start(route = "TYPES")
        desktop()
        // The types screen shows its title; the stations root adds its reservations button.
        waitUntil(timeoutMillis = 5_000) { count(s.stTypes) > 0 && count(s.stReservations) == 0 }
        press(KeyEvent.VK_ESCAPE)
        waitUntil(timeoutMillis = 5_000) { count(s.stReservations) > 0 }
        press(KeyEvent.VK_ESCAPE)
        // At the root, Escape does nothing more: the stations root stays, and its tab stays
        // selected.
        assertTrue(count(s.stReservations) > 0)
        assertTrue(selected(s.navStations))
    }

    @Test
    fun startRouteSelectsItsTab() = runComposeUiTest {
        start(route = "SHIFTS")
        desktop()
        waitUntil(timeoutMillis = 5_000) { selected(s.navReports) }
    }

    @Test
    fun ctrlTabCyclesTheVisibleTabs() = runComposeUiTest {
        start()
        desktop()
        waitUntil(timeoutMillis = 5_000) { selected(s.navStations) }
        // Ctrl+Tab moves forward from Stations to Bar.
        press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK)
        waitUntil(timeoutMillis = 5_000) { selected(s.navBar) }
        press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        // Two Ctrl+Shift+Tab presses go back from Bar, past Stations, to Dashboard.
        press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        waitUntil(timeoutMillis = 5_000) { selected(s.navDashboard) }
        press(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        // One more step back from Dashboard wraps around to Settings, the last visible tab.
        waitUntil(timeoutMillis = 5_000) { selected(s.navSettings) }
    }

    @Test
    fun phoneBottomBarHidesReportsForAManager() = runComposeUiTest {
        // The role comes from the backend's device record, so a manager needs a stand-in that answers "manager".
        val stub = StubServer(0, role = "manager").also { it.start() }
        // The manager role is set in preferences as well as returned by the server started above.
        start().get<AppPreferences>().role = "manager"
        // The API points at that server before the phone shell is composed.
        System.setProperty("clubtime.api", "http://127.0.0.1:${stub.port}")
        setContent { AppTheme(ThemeMode.LIGHT) { AppNavigation(AppLanguage.UZ, ThemeMode.LIGHT, {}, {}) } }
        waitUntil(timeoutMillis = 5_000) { selected(s.navStations) }
        listOf(s.navDashboard, s.navBar, s.navSettings).forEach { assertTrue(count(it) > 0, it) }
        // Lets late updates settle, so a reports tab added after loading would still be counted.
        waitForIdle()
        // A manager gets no reports tab.
        assertEquals(0, count(s.navReports))
        stub.stop()
    }

    @Test
    fun deepLinkOpensTheStationsFokus() = runComposeUiTest {
        val koin = start()
        val id = runBlocking {
            val repo = koin.get<StationRepository>()
            // Creates a PC type and one station, so the deep link carries a real id.
            repo.saveType(null, StationTypeInfo("PC", "Kompyuter", StationType.PC, 10_000, null, "d1", emptyList()))
            repo.addStation("PC")
        }
        val bus = koin.get<DeepLinkBus>()
        // The link is raised before the shell is composed; the shell must consume it, leaving the
        // value null, and open the station's screen with its new-reservation button.
        bus.openStation(id)
        desktop()
        waitUntil(timeoutMillis = 5_000) { bus.openStation.value == null && count(s.stNewReservation) > 0 }
        assertNull(bus.openStation.value)
        waitUntil(timeoutMillis = 5_000) { selected(s.navStations) }
    }

    @Test
    fun desktopLocksAtStartOutsideTheWindowAndAgainAfterIdle() = runComposeUiTest {
        val prefs = start().get<AppPreferences>()
        prefs.appPinHash = hashPin("1234")
        // Auto-lock is set to 5 minutes with the last activity 6 minutes ago, so the window is
        // already exceeded at start.
        prefs.autoLockMinutes = 5
        prefs.lastActiveMs = System.currentTimeMillis() - 6 * 60_000
        // Cleared so an unlock left by an earlier test cannot skip the lock.
        StockLock.appUnlocked = false
        TestApp.stub.paid = true // no subscription dialog over the lock screen
        desktop()
        waitUntil(timeoutMillis = 5_000) { count(s.pinLockTitle) > 0 }
        onNodeWithText(s.pinField).performTextInput("1234")
        onNodeWithText(s.pinUnlock).performClick()
        // The right PIN removes the lock screen.
        waitUntil(timeoutMillis = 5_000) { count(s.pinLockTitle) == 0 }
        // No pointer activity for longer than the window: the idle check (every 3 s) locks again.
        StockLock.lastActivityMs = System.currentTimeMillis() - 6 * 60_000
        // Up to 8 s covers more than two idle-check periods.
        waitUntil(timeoutMillis = 8_000) { count(s.pinLockTitle) > 0 }
    }
}
