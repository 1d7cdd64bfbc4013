package uz.clubtime.reports

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.navigation3.runtime.NavKey
import kotlin.test.Test
import kotlinx.datetime.Clock
import uz.clubtime.TestApp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.desktop.DashboardContent
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.presentation.feature.expenses.ExpensesScreen
import uz.clubtime.presentation.feature.reports.*
import uz.clubtime.presentation.navigation.BottomTab

@OptIn(ExperimentalTestApi::class)
class TmpReportsUiTest {
    fun androidx.compose.ui.test.ComposeUiTest.shot(n: String) {
        val img = onRoot().captureToImage().toAwtImage()
        javax.imageio.ImageIO.write(img, "png", java.io.File("/tmp/rep_$n.png"))
    }
    val s = Strings.UZ
    @Test
    fun screens() = runComposeUiTest {
        val koin = TestApp.start()
        val now = Clock.System.now()
        koin.get<SessionLogLocalDataSource>().insert(SessionLog("a", "pc1", "PC-1", now, now, 12_000, PayMethod.CASH))
        var which by mutableStateOf(0)
        setContent {
            AppTheme(ThemeMode.LIGHT) {
                when (which) {
                    0 -> ReportsScreen({}, {}, {}, {}, {}, {})
                    1 -> BarReportScreen {}
                    2 -> StationReportScreen {}
                    3 -> ReportHistoryScreen {}
                    4 -> ShiftsScreen {}
                    5 -> ExpensesScreen {}
                    else -> DashboardContent(mutableStateListOf<NavKey>(), mutableStateOf(false), mutableStateOf(BottomTab.DASHBOARD))
                }
            }
        }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("12 000").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(s.rpExport).performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(s.rpNotifyOn).fetchSemanticsNodes().isNotEmpty() }
        val before = TestApp.stub.notifyEvents.size
        onNodeWithText(s.rpSend).performClick()
        waitUntil(timeoutMillis = 5000) { TestApp.stub.notifyEvents.size > before }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(s.rpSend).fetchSemanticsNodes().isEmpty() }
        shot("hub")
        println("SENT: " + TestApp.stub.notifyEvents)
        for (i in 1..6) { which = i; waitForIdle(); Thread.sleep(300); waitForIdle(); shot("s$i") }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(s.shStart).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(s.shStart).performClick()
        onNodeWithText(s.ok).performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(s.shEnd).fetchSemanticsNodes().isNotEmpty() }
        shot("dash2")
    }
}
