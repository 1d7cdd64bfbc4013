/*
 * Drives one exchange with the sync route. It reads the queue's pending ops, posts them through
 * TimeClubApi and writes the outcome into SyncQueue and SyncStatus.
 */
package uz.clubtime.data.sync

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.SyncOpDto
import uz.clubtime.data.remote.dto.SyncRequestDto

/** One sync run: posts the pending ops, drops the accepted ones, files the rejected ones with their reason. */
class SyncRunner(private val api: TimeClubApi, private val queue: SyncQueue, private val status: SyncStatus) {
    /**
     * Keeps runs from overlapping, so two runs never post the same pending ops at once.
     */
    private val lock = Mutex()

    /** True when the backend took the ops; false when offline, blocked or failed (see [SyncStatus]). */
    suspend fun run(): Boolean = lock.withLock {
        val ops = queue.pending()
        val res = try {
            api.sync(SyncRequestDto(ops.map { SyncOpDto(it.id, it.kind, it.payload, it.at) }))
        } catch (e: IOException) {
            status.offline.value = true
            return false
        } catch (e: Exception) {
            status.offline.value = false
            return false
        }
        status.offline.value = false
        status.blocked.value = res.blocked
        // Results are filed before the blocked check, so even a blocked run drops accepted ops.
        // Ops with no result stay pending.
        res.results.forEach { if (it.accepted) queue.accepted(it.id) else queue.reject(it.id, it.reason.orEmpty()) }
        if (res.blocked) {
            status.blockedEvents.tryEmit(true)
            return false
        }
        status.lastSync.value = System.currentTimeMillis()
        true
    }
}
