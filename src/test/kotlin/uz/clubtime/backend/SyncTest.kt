package uz.clubtime.backend

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.koin.core.Koin
import uz.clubtime.TestApp
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.data.sync.SyncRunner
import uz.clubtime.data.sync.SyncStatus

class SyncTest {
    private lateinit var koin: Koin
    private val stub get() = TestApp.stub
    private val queue get() = koin.get<SyncQueue>()
    private val runner get() = koin.get<SyncRunner>()

    @BeforeTest
    fun setUp() {
        koin = TestApp.start()
        stub.controllerId = null
        stub.paid = true
    }

    @AfterTest
    fun tearDown() {
        stub.paid = false
    }

    @Test
    fun postsPendingOps() = runBlocking<Unit> {
        queue.add("session.start", """{"station":"PC-1"}""")
        val id = queue.pending().single().id
        assertTrue(runner.run())
        assertTrue(id in stub.acceptedOps)
        assertTrue(queue.pending().isEmpty())
        assertNotNull(koin.get<SyncStatus>().lastSync.value)
    }

    @Test
    fun filesRejectionWithReason() = runBlocking<Unit> {
        stub.controllerId = "another-device"
        queue.add("sale", """{"product":"Cola"}""")
        runner.run()
        val op = queue.observeRejected().first().single()
        assertEquals("sale", op.kind)
        assertTrue(op.reason!!.contains("not the controller"))
        assertTrue(queue.pending().isEmpty())
    }

    @Test
    fun blockedEmitsSubBlocked() = runBlocking<Unit> {
        stub.paid = false
        queue.add("sale", "{}")
        val status = koin.get<SyncStatus>()
        // Started undispatched so it already collects subBlocked before run can emit.
        val emitted = async(start = CoroutineStart.UNDISPATCHED) { status.subBlocked.first() }
        assertFalse(runner.run())
        assertTrue(emitted.await())
        assertTrue(status.blocked.value)
        assertEquals(1, queue.pending().size)
    }
}
