package uz.clubtime.backend

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.koin.core.Koin
import uz.clubtime.TestApp
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager

class ControlTest {
    private lateinit var koin: Koin
    private val stub get() = TestApp.stub

    @BeforeTest
    fun setUp() {
        koin = TestApp.start()
        stub.controllerId = null
    }

    private fun otherDevice(name: String): ControlManager {
        // A new temp directory gives this device a preferences file of its own, apart from the one
        // the Koin graph uses.
        val prefs = AppPreferences(File(Files.createTempDirectory("other").toFile(), "prefs.properties"))
        prefs.deviceName = name
        return ControlManager(TimeClubApi(prefs), prefs)
    }

    @Test
    fun claimsControlWhenFree() = runBlocking<Unit> {
        val control = koin.get<ControlManager>()
        control.claim()
        assertTrue(control.state.value.isController)
        assertEquals(koin.get<AppPreferences>().deviceId, stub.controllerId)
        assertTrue(control.guardWrite())
    }

    @Test
    fun freshStartMakesOneDeviceId() = runBlocking<Unit> {
        // A start's first calls read the device id at once; a second id showed in about one start of five, so twenty.
        repeat(20) {
            koin = TestApp.start().also { stub.controllerId = null }
            val api = koin.get<TimeClubApi>()
            val go = CompletableDeferred<Unit>()
            // Six calls wait on one deferred and then start together on the IO pool, so their
            // first reads of the device id race; runCatching keeps a failing call from ending the
            // test, since only the id matters here.
            listOf<suspend () -> Any>(
                { api.pushPrefs("uz", "SYSTEM") }, { api.claimControl() }, { api.serverTime() },
                { api.latestVersion() }, { api.controlStatus() }, { api.devices() },
            ).map { async(Dispatchers.IO) { go.await(); runCatching { it() } } }.also { go.complete(Unit) }.awaitAll()
            val control = koin.get<ControlManager>().also { it.claim() }
            assertTrue(control.state.value.isController)
            assertEquals(AppPreferences().get("deviceId"), stub.controllerId)
        }
    }

    @Test
    fun refusedWriteEmitsBlocked() = runBlocking<Unit> {
        val front = otherDevice("Front desk").also { it.claim() }
        assertTrue(front.state.value.isController)
        val control = koin.get<ControlManager>()
        control.claim()
        assertFalse(control.state.value.isController)
        assertEquals("Front desk", control.state.value.controllerName)
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // listening when guardWrite emits.
        val blocked = async(start = CoroutineStart.UNDISPATCHED) { control.blocked.first() }
        assertFalse(control.guardWrite())
        assertTrue(blocked.await())
    }

    @Test
    fun takeMovesControl() = runBlocking<Unit> {
        val first = koin.get<ControlManager>().also { it.claim() }
        val second = otherDevice("Second")
        second.claim()
        assertFalse(second.state.value.isController)
        // take returns null when it succeeds; the first device learns that it lost control only
        // after fetchStatus refreshes its state.
        assertNull(second.take())
        assertTrue(second.state.value.isController)
        first.fetchStatus()
        assertFalse(first.state.value.isController)
        assertEquals("Second", first.state.value.controllerName)
    }
}
