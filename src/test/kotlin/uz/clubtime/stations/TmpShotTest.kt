package uz.clubtime.stations

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation3.runtime.NavKey
import kotlin.test.Test
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Clock
import uz.clubtime.TestApp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.desktop.CardPreviewContent
import uz.clubtime.desktop.StationsRouteBody
import uz.clubtime.domain.model.StationSession
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.stations.NewStationTypeScreen
import uz.clubtime.presentation.feature.stations.StationTypeDetailScreen
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.StationsRoute

@OptIn(ExperimentalTestApi::class)
class TmpShotTest {
    @Test
    fun shots() = runComposeUiTest {
        val koin = TestApp.start()
        val repo = koin.get<StationRepository>()
        val id = runBlocking {
            repo.saveType(null, StationTypeInfo("PC", "Pc", StationType.PC, 20_000, 30_000, "blue", listOf("Night" to 12_000L)))
            repo.saveType(null, StationTypeInfo("PS", "Ps", StationType.CONSOLE, 25_000, null, "classic"))
            repeat(3) { repo.addStation("PC") }; repo.addStation("PS")
            val st = repo.observeStations().first { it.size == 4 }.first { it.name == "PC-2" }
            koin.get<StationLocalDataSource>().setSession(st.id, StationSession(Clock.System.now() - 75.minutes, vip = true))
            st.id
        }
        System.setProperty("clubtime.selectStation", id)
        val screen = mutableStateOf(0)
        setContent {
            AppTheme(ThemeMode.LIGHT) {
                when (screen.value) {
                    0 -> StationsRouteBody(mutableStateListOf<NavKey>(StationsRoute), mutableStateOf(false), mutableStateOf(BottomTab.STATIONS))
                    1 -> CardPreviewContent(mutableStateListOf())
                    2 -> StationTypeDetailScreen("pc", {}, {})
                    else -> NewStationTypeScreen(null, listOf("classic", "blue", "green", "red", "amber"), { _, _, _, _, _, _ -> }, {}, "PC", StationType.PC, 20_000, "blue")
                }
            }
        }
        for (i in 0..3) {
            screen.value = i
            waitForIdle(); Thread.sleep(600); waitForIdle()
            javax.imageio.ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", java.io.File("/tmp/stations_shot$i.png"))
        }
    }
}
