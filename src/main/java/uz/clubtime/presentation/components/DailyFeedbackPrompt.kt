package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.api.sendFeedback
import uz.clubtime.data.remote.dto.FeedbackDto

/** Once a day: a 1–5 rating and a comment sent to the backend; "later" waits until tomorrow. The day is kept in prefs. */
@Composable
fun DailyFeedbackPrompt() {
    val s = LocalStrings.current
    val prefs = koinInject<AppPreferences>()
    val api = koinInject<TimeClubApi>()
    val snackbar = LocalSnackbarController.current
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now().toString() }
    var open by remember { mutableStateOf(prefs.get("feedback.date") != today) }
    var rating by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    if (!open) return
    fun close() {
        prefs.set("feedback.date", today)
        open = false
    }
    AlertDialog(
        onDismissRequest = ::close,
        title = { Text(s.feedbackTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (1..5).forEach { r -> FilterChip(r == rating, { rating = r }, { Text("$r") }) }
                }
                OutlinedTextField(text, { text = it }, label = { Text(s.feedbackText) })
            }
        },
        confirmButton = {
            TextButton({
                val f = FeedbackDto(rating, text.trim(), today)
                close()
                scope.launch {
                    runCatching { api.sendFeedback(f) }
                        .onSuccess { snackbar.show(s.feedbackThanks) }.onFailure { snackbar.show(s.noInternet, SnackbarKind.ERROR) }
                }
            }, enabled = rating > 0) { Text(s.sendFeedback) }
        },
        dismissButton = { TextButton(::close) { Text(s.remindLater) } },
    )
}
