/*
 * These tests cover station billing and station types: a pure bill computation, a Compose flow
 * that creates a type, and view-model and repository behaviour in an app container from
 * TestApp.start(). Each test that needs the app calls TestApp.start() first and gets the
 * repository, view model or local data sources from the returned Koin container. Results are read
 * back from the repository's flows with first(), so the assertions check stored state, not only
 * the screen. Saves may finish after the call returns, so those tests wait with waitUntil,
 * withTimeout or polling before they assert.
 */
package uz.clubtime.stations

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation3.runtime.NavKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.desktop.NewStationTypeContent
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationSession
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.mvi.UserMessage
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.StationTypeRoute

@OptIn(ExperimentalTestApi::class)
class StationsTest {
    /**
     * A fixed start instant makes the billing arithmetic independent of the wall clock.
     */
    private val t0 = Instant.fromEpochMilliseconds(1_700_000_000_000)

    @Test
    fun billsByTheMinuteAtRateVipRateAndTariff() {
        val bill = ComputeBillUseCase()
        // The station's 20_000 acts as an hourly rate in the expected numbers below, "Night" is a
        // 12_000 tariff and 30_000 is the VIP rate.
        val st = Station("1", "PC-1", "PC", StationType.PC, 20_000, listOf("Night" to 12_000L), vipRate = 30_000)
        val at = t0 + 90.minutes + 59.seconds
        // 90 minutes at 20_000 per hour is 90 * 20_000 / 60 = 30_000.
        assertEquals(30_000, bill(st, StationSession(t0), at).total)
        assertEquals(90, bill(st, StationSession(t0), at).minutes)
        // A VIP session uses vipRate: 90 * 30_000 / 60 = 45_000.
        assertEquals(45_000, bill(st, StationSession(t0, vip = true), at).total)
        // With both VIP and a tariff, the tariff rate wins: 90 * 12_000 / 60 = 18_000.
        assertEquals(18_000, bill(st, StationSession(t0, vip = true, tariff = "Night"), at).total)
        // One minute is 20_000 / 60 = 333.33, and the expected total drops the fraction.
        assertEquals(333, bill(st, StationSession(t0), t0 + 1.minutes).total)
    }

    @Test
    fun newTypeAppearsTitleCasedAndOpensItsDetail() = runComposeUiTest {
        val koin = TestApp.start()
        val backStack = mutableStateListOf<NavKey>(NewStationTypeRoute)
        setContent { NewStationTypeContent(backStack) }
        // The fields are found by position, so the first text field must stay the name and the
        // second the rate.
        onAllNodes(hasSetTextAction())[0].performTextInput("pc")
        onAllNodes(hasSetTextAction())[1].performTextInput("20000")
        onNodeWithText(Strings.UZ.save).performClick()
        // Saving happens asynchronously, so the test waits until the detail route is on the back
        // stack.
        waitUntil(timeoutMillis = 5_000) { backStack.lastOrNull() is StationTypeRoute }
        // The new-type route is replaced, not stacked under the detail, and the route keeps the
        // raw lowercase input "pc".
        assertEquals(listOf<NavKey>(StationTypeRoute("pc")), backStack.toList())
        val type = runBlocking { koin.get<StationRepository>().observeTypes().first().single() }
        // The stored name is title-cased to "Pc" and the prefix is upper-cased to "PC".
        assertEquals(Triple("Pc", "PC", 20_000L), Triple(type.name, type.prefix, type.rate))
    }

    @Test
    fun emptyNameIsRefusedWithNewTypeError() = runBlocking {
        val koin = TestApp.start()
        val vm = koin.get<StationTypesViewModel>()
        // A name of only spaces counts as empty.
        vm.createNewStationType("  ", StationType.PC, 20_000, null, "classic", emptyList())
        assertEquals(UserMessage.ST_TYPE_NAME_EMPTY, vm.state.value.newTypeError)
        // A refused name must leave the repository with no types.
        assertEquals(emptyList(), koin.get<StationRepository>().observeTypes().first())
    }

    @Test
    fun renamingThePrefixRenamesItsStations() = runBlocking {
        val koin = TestApp.start()
        val repo = koin.get<StationRepository>()
        repo.saveType(null, StationTypeInfo("PC", "Pc", StationType.PC, 20_000, null, "classic"))
        // Stations are numbered in creation order as PC-1 to PC-3.
        repeat(3) { repo.addStation("PC") }
        // Removing PC-2 leaves a gap, so the test can tell whether renaming keeps each number or
        // renumbers the stations.
        repo.removeStation(repo.observeStations().first().first { it.name == "PC-2" }.id)
        val vm = koin.get<StationTypesViewModel>()
        var newPrefix: String? = null
        // The callback's second argument receives the new prefix, and the lowercase "ps" is
        // expected to come back as "PS".
        vm.updateStationType("PC", "ps", StationType.CONSOLE, 25_000, null, "blue", emptyList()) { _, p -> newPrefix = p }
        // The rename reaches the flow later, so the test waits for an emission in which both
        // remaining stations have the new prefix.
        val names = withTimeout(5_000) { repo.observeStations().first { it.size == 2 && it.all { s -> s.prefix == "PS" } } }.map { it.name }
        assertEquals(listOf("PS-1", "PS-3"), names)
        // The callback can run after updateStationType returns, so the variable is polled every 20
        // ms.
        assertEquals("PS", withTimeout(5_000) { while (newPrefix == null) delay(20); newPrefix })
    }

    @Test
    fun stoppingASessionWritesItsLog() = runBlocking {
        val koin = TestApp.start()
        val repo = koin.get<StationRepository>()
        repo.saveType(null, StationTypeInfo("PC", "Pc", StationType.PC, 20_000, 30_000, "classic"))
        val id = repo.addStation("PC")
        val now = Clock.System.now()
        // The session is written straight into local storage, starting 90 minutes before the real
        // clock, because stopSession bills against the current time.
        koin.get<StationLocalDataSource>().setSession(id, StationSession(now - 90.minutes, vip = true))
        val log = repo.stopSession(id, PayMethod.CARD)!!
        // 90 VIP minutes at 30_000 per hour is 45_000, and the test's few milliseconds of run time
        // stay inside the 91st minute.
        assertEquals(45_000, log.amount)
        // The query window runs one hour either side of now, so it includes the log just written.
        val logs = koin.get<SessionLogLocalDataSource>().observeBetween(now - 1.hours, now + 1.hours, 10).first()
        assertEquals(listOf(Triple("PC-1", 45_000L, PayMethod.CARD)), logs.map { Triple(it.stationName, it.amount, it.payMethod) })
        // Stopping the session also clears it from the station.
        assertEquals(null, repo.observeStations().first().single().session)
    }
}
