/*
 * Shows the sync status and the list of rejected operations, reading both from objects that Koin
 * provides. The status screen collects five SyncStatus flows as Compose state, so each line
 * redraws when its flow changes. It runs SyncRunner on demand in a scope tied to the composition
 * and keeps the outcome text in local state. The rejected screen observes the queue's rejected
 * operations and asks the queue to remove one when it is dismissed.
 */
package uz.clubtime.presentation.feature.sync

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.sync.SyncQueue
import uz.clubtime.data.sync.SyncRunner
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame

/**
 * Day, month and full year, then hours and minutes on a 24-hour clock.
 */
private val timeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
/**
 * Epoch milliseconds are placed in the device's default time zone, so the same timestamp can read
 * differently on devices set to different zones.
 */
private fun formatTime(ms: Long) = timeFormat.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** Sync state (last sync, pending, rejected, offline/blocked), "sync now" and the way to the rejected ops. */
@Composable
fun SyncScreen(onBack: () -> Unit, onRejectedOps: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val status = koinInject<SyncStatus>()
    val runner = koinInject<SyncRunner>()
    val scope = rememberCoroutineScope()
    val last by status.lastSync.collectAsState()
    val pending by status.pending.collectAsState()
    val rejected by status.rejected.collectAsState()
    val offline by status.offline.collectAsState()
    val blocked by status.blocked.collectAsState()
    // Null hides the result line; the value lives in this composition only, so leaving the screen
    // forgets the last result.
    var message by remember { mutableStateOf<String?>(null) }
    ScreenFrame(s.syncTitle, onBack) {
        LabelValue(s.syncLast, last?.let(::formatTime) ?: s.syncNever)
        LabelValue(s.syncPending, pending.toString())
        LabelValue(s.syncRejected, rejected.toString())
        if (offline) Text(s.syncOffline, color = c.danger)
        if (blocked) Text(s.subBlockedTitle, color = c.danger)
        // Clearing the message first removes the old result while the new run is in progress; the
        // scope is cancelled when the screen leaves composition, which also cancels a run still in
        // flight.
        Button(onClick = {
            message = null
            scope.launch { message = if (runner.run()) s.syncDone else s.syncFailed }
        }) { Text(s.syncNow) }
        // The colour comes from comparing the text with syncDone, so the only other value set
        // above, syncFailed, shows in the danger colour.
        message?.let { Text(it, color = if (it == s.syncDone) c.text else c.danger) }
        TextButton(onClick = onRejectedOps) { Text("${s.rejectedOpsTitle} ($rejected)") }
    }
}

/** Ops the backend rejected, each with its reason; dismiss drops one. */
@Composable
fun RejectedOpsScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val queue = koinInject<SyncQueue>()
    // remember keeps one flow across recompositions so collection does not restart each time; the
    // list reads empty until the first emission.
    val ops by remember { queue.observeRejected() }.collectAsState(emptyList())
    ScreenFrame(s.rejectedOpsTitle, onBack) {
        // The empty notice and the LazyColumn are both emitted; with no ops the column draws
        // nothing below the notice.
        if (ops.isEmpty()) Text(s.empty, color = c.muted)
        LazyColumn {
            // Keying rows by id keeps each row's identity when one above it is dismissed.
            items(ops, key = { it.id }) { op ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    LabelValue("${op.kind} · ${formatTime(op.at)}", op.reason.orEmpty(), Modifier.weight(1f))
                    // remove is called straight from the click handler, outside any coroutine.
                    TextButton(onClick = { queue.remove(op.id) }) { Text(s.rejectedDismiss) }
                }
            }
        }
    }
}
