package uz.clubtime.backend

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import uz.clubtime.TestApp
import uz.clubtime.core.util.appVersionName
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.data.update.UpdateChecker.ManualResult

class UpdateCheckTest {
    @Test
    fun threeResults() = runBlocking<Unit> {
        val checker = TestApp.start().get<UpdateChecker>()
        TestApp.stub.latestVersion = appVersionName()
        assertEquals(ManualResult.UP_TO_DATE, checker.checkManual())
        TestApp.stub.latestVersion = "999.0.0"
        assertEquals(ManualResult.UPDATE_FOUND, checker.checkManual())
        assertEquals("999.0.0", checker.foundVersion)
        val api = System.getProperty("clubtime.api")
        System.setProperty("clubtime.api", "http://127.0.0.1:1")
        try {
            assertEquals(ManualResult.FAILED, checker.checkManual())
        } finally {
            System.setProperty("clubtime.api", api)
            TestApp.stub.latestVersion = "1.0.0"
        }
    }
}
