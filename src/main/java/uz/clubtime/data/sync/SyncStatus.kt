/*
 * Holds the sync state the UI watches. SyncRunner writes lastSync, offline and blocked and emits
 * on blockedEvents. pending and rejected are counts kept live from SyncQueue's flows in a scope of
 * their own.
 */
package uz.clubtime.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** What the last sync run found; [subBlocked] emits true on each sync the backend refuses as blocked (no replay). */
class SyncStatus(queue: SyncQueue) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Epoch ms of the last successful sync, null before the first. */
    val lastSync = MutableStateFlow<Long?>(null)
    /**
     * Collected eagerly from construction, so the count is current before anyone observes it; it
     * stays 0 until the first query result.
     */
    val pending: StateFlow<Int> = queue.observePending().map { it.size }.stateIn(scope, SharingStarted.Eagerly, 0)
    val rejected: StateFlow<Int> = queue.observeRejected().map { it.size }.stateIn(scope, SharingStarted.Eagerly, 0)
    /** The backend could not be reached on the last run. */
    val offline = MutableStateFlow(false)
    /** The backend refused the last run: the club's subscription is unpaid. */
    val blocked = MutableStateFlow(false)
    /**
     * Internal so that only this module emits. Without replay, an event sent while nobody collects
     * is lost.
     */
    internal val blockedEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    val subBlocked: Flow<Boolean> = blockedEvents
}
