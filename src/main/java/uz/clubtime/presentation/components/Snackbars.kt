package uz.clubtime.presentation.components

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.mvi.UserMessage

enum class SnackbarKind { INFO, ERROR }

private class KindVisuals(override val message: String, val kind: SnackbarKind) : SnackbarVisuals {
    override val actionLabel: String? get() = null
    override val withDismissAction: Boolean get() = false
    override val duration: SnackbarDuration get() = SnackbarDuration.Short
}

/** Shows snackbars on [host]; without a host (no shell around) messages are dropped. */
class SnackbarController(private val host: SnackbarHostState?, private val scope: CoroutineScope?) {
    fun show(message: String, kind: SnackbarKind = SnackbarKind.INFO) {
        if (host != null) scope?.launch { host.showSnackbar(KindVisuals(message, kind)) }
    }

    fun showText(text: String, error: Boolean = false) = show(text, if (error) SnackbarKind.ERROR else SnackbarKind.INFO)
}

@Composable
fun rememberSnackbarController(host: SnackbarHostState): SnackbarController {
    val scope = rememberCoroutineScope()
    return remember(host, scope) { SnackbarController(host, scope) }
}

val LocalSnackbarController = staticCompositionLocalOf { SnackbarController(null, null) }

/** How many full-screen overlays are open; the phone shell's back handling waits for 0. */
val LocalFullScreenOverlayCount = staticCompositionLocalOf<MutableState<Int>> { mutableStateOf(0) }

/** Snackbars in the theme's colours; [SnackbarKind.ERROR] on the danger colour. */
@Composable
fun AppSnackbarHost(host: SnackbarHostState) {
    val c = AppTheme.colors
    SnackbarHost(host) { data ->
        val error = (data.visuals as? KindVisuals)?.kind == SnackbarKind.ERROR
        Snackbar(data, containerColor = if (error) c.danger else c.text, contentColor = c.surface)
    }
}

/** Shows each view-model message once as a snackbar, in the current language. */
@Composable
fun CollectMessages(events: Flow<UserMessage>) {
    val snackbar = LocalSnackbarController.current
    val strings by rememberUpdatedState(LocalStrings.current)
    LaunchedEffect(events, snackbar) { events.collect { snackbar.show(it.text(strings)) } }
}

/** System back; on desktop the Escape key is delivered as back. */
@Composable
fun AppBackHandler(enabled: Boolean, onBack: () -> Unit) {
    NavigationBackHandler(rememberNavigationEventState(NavigationEventInfo.None), isBackEnabled = enabled, onBackCompleted = onBack)
}

/** Widest a desktop page's content grows. */
val deskContentMaxWidth = 1200.dp
