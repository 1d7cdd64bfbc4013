package uz.clubtime.reservations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.data.local.ReservationLocalDataSource
import uz.clubtime.presentation.feature.reservations.ReservationEditScreen
import uz.clubtime.presentation.feature.reservations.ReservationsScreen
import uz.clubtime.presentation.navigation.ReservationEditRoute

@OptIn(ExperimentalTestApi::class)
class TmpResUiTest {
    @Test
    fun editorUi() = runComposeUiTest {
        val koin = TestApp.start()
        val s = Strings.UZ
        var back = 0
        var route: ReservationEditRoute? = null
        var show by androidx.compose.runtime.mutableStateOf(true)
        setContent {
            if (show) ReservationEditScreen(ReservationEditRoute(seedActivation = "PC-1"), onBack = { back++ })
            else ReservationsScreen(null, {}, { route = it })
        }
        onNodeWithText(s.save).performClick()
        waitForIdle()
        assertEquals(0, back)
        onNode(hasText(s.resClient)).performTextInput("Aziz")
        onNodeWithText(s.save).performClick()
        waitForIdle()
        assertEquals(1, back)
        val r = runBlocking { koin.get<ReservationLocalDataSource>().observeUpcoming().first() }.single()
        println("SAVED $r")
        show = false
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Aziz", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Aziz", substring = true).performClick()
        assertEquals(ReservationEditRoute(seriesId = r.seriesId), route)
        onNodeWithText(s.resNew).performClick()
        assertEquals(ReservationEditRoute(), route)
    }
}
