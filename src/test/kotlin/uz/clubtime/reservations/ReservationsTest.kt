/*
 * Covers reservations through ReservationEditViewModel and the local data sources. It saves, edits
 * and deletes one reservation, prefills a new one from a past one, and turns a due reservation
 * into a single notification that opens its station. The view model is always loaded with a
 * ReservationEditRoute first. It is then changed through Edit events that copy its state, and Save
 * or Delete commits the change. Results are read back from ReservationLocalDataSource. The app is
 * started when the class instance is built, so the fields share that instance's app.
 */
package uz.clubtime.reservations

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.koin.core.Koin
import uz.clubtime.TestApp
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.ReservationLocalDataSource
import uz.clubtime.domain.model.Reservation
import uz.clubtime.presentation.feature.notifications.NotificationsScreen
import uz.clubtime.presentation.feature.reservations.ReservationEditEvent.Delete
import uz.clubtime.presentation.feature.reservations.ReservationEditEvent.Edit
import uz.clubtime.presentation.feature.reservations.ReservationEditEvent.Load
import uz.clubtime.presentation.feature.reservations.ReservationEditEvent.Save
import uz.clubtime.presentation.feature.reservations.ReservationEditViewModel
import uz.clubtime.presentation.mvi.UserMessage
import uz.clubtime.presentation.navigation.ReservationEditRoute

@OptIn(ExperimentalTestApi::class)
class ReservationsTest {
    private val koin: Koin = TestApp.start()
    private val src = koin.get<ReservationLocalDataSource>()
    /**
     * Takes a view model from Koin and loads it for the route before returning it.
     */
    private fun vm(route: ReservationEditRoute) = koin.get<ReservationEditViewModel>().apply { onEvent(Load(route)) }

    @Test
    fun saveEditDeleteAndEmptyClientRefused() = runBlocking {
        // A date of tomorrow keeps the reservation in the future, so observeUpcoming and
        // observeForStation see it.
        val tomorrow = Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(DatePeriod(days = 1)).toString()
        val vm = vm(ReservationEditRoute(seedActivation = "PC-1"))
        vm.onEvent(Edit { copy(date = tomorrow, time = "18:00", minutes = "120") })
        vm.onEvent(Save)
        // Save with no client is refused with RES_CLIENT_EMPTY, and nothing is stored.
        assertEquals(UserMessage.RES_CLIENT_EMPTY, vm.events.first())
        assertTrue(src.observeUpcoming().first().isEmpty())

        vm.onEvent(Edit { copy(client = "Aziz") })
        vm.onEvent(Save)
        assertEquals(UserMessage.RES_SAVED, vm.events.first())
        val saved = src.observeForStation("PC-1").first().single()
        // Minutes are stored as a number and come back as 120, and the view model keeps the time
        // it was given.
        assertEquals(listOf("Aziz", "120", "18:00"), listOf(saved.client, "${saved.minutes}", vm.current.time))

        // Loading by seriesId fills the form from the stored row.
        val edit = vm(ReservationEditRoute(seriesId = saved.seriesId))
        assertEquals("Aziz", edit.current.client)
        edit.onEvent(Edit { copy(client = "Bobur", minutes = "90") })
        edit.onEvent(Save)
        // Saving the edit replaces the row rather than adding one: upcoming holds only Bobur with
        // 90.
        assertEquals(listOf("Bobur" to 90), src.observeUpcoming().first().map { it.client to it.minutes })

        edit.onEvent(Delete)
        // Delete closes the editor and removes the row.
        assertTrue(edit.current.closed)
        assertTrue(src.observeUpcoming(null).first().isEmpty())
    }

    @Test
    fun replayGidPrefillsANewReservationOnTheSeededStation() {
        // A 45-minute reservation that started 300 minutes ago has ended, so it is listed among
        // past ones; save returns the stored row with its gid.
        val old = src.save(Reservation(0, "", "PC-1", "Aziz", Clock.System.now() - 300.minutes, 45))!!
        assertEquals(listOf(old), runBlocking { src.observePast().first() })
        val st = vm(ReservationEditRoute(seedActivation = "PC-2", replayGid = old.gid)).current
        // Replay copies client and minutes from the old reservation, but takes the station from
        // seedActivation and keeps gid 0.
        assertEquals(listOf("PC-2", "Aziz", "45", "0"), listOf(st.stationId, st.client, st.minutes, "${st.gid}"))
        // An unknown series gives null rather than failing.
        assertNull(src.getBySeries("missing"))
    }

    @Test
    fun dueReservationNotifiesOnceAndOpensItsStation() = runComposeUiTest {
        // This reservation became due a minute ago; the next one is an hour away and must not
        // notify.
        src.save(Reservation(0, "", "PC-3", "Aziz", Clock.System.now() - 1.minutes, 60))
        src.save(Reservation(0, "", "PC-4", "Later", Clock.System.now() + 60.minutes, 60))
        val notes = koin.get<NotificationLocalDataSource>()
        notes.produceDue(Clock.System.now())
        // Calling produceDue twice must still leave exactly one notification, for PC-3.
        notes.produceDue(Clock.System.now())
        val n = runBlocking { notes.observe().first() }.single()
        assertEquals("PC-3", n.stationId)
        var opened: String? = null
        setContent { NotificationsScreen(onStationClick = { opened = it }, onBackClick = {}) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(n.text).fetchSemanticsNodes().isNotEmpty() }
        // Clicking the notification passes its station to onStationClick and marks it read.
        onNodeWithText(n.text).performClick()
        assertEquals("PC-3", opened)
        assertTrue(runBlocking { notes.observe().first() }.single().read)
    }
}
