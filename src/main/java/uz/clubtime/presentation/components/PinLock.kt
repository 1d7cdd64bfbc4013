package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.hashPin

/** A PIN field checked against [AppPreferences.appPinHash]; a wrong PIN shows [uz.clubtime.core.i18n.Strings.pinWrong]. */
@Composable
private fun PinForm(title: String, onCorrect: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    fun submit() {
        if (hashPin(pin).equals(prefs.appPinHash, ignoreCase = true)) onCorrect() else { wrong = true; pin = "" }
    }
    Column(
        // The empty pointerInput takes the clicks, so nothing below the lock screen can be reached.
        Modifier.fillMaxSize().background(c.bg).pointerInput(Unit) {}.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.text, fontSize = 20.sp)
        OutlinedTextField(
            pin, { v -> pin = v.filter(Char::isDigit).take(12); wrong = false },
            Modifier.width(240.dp).focusRequester(focus).onPreviewKeyEvent {
                (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)).also { enter -> if (enter) submit() }
            },
            label = { Text(s.pinField) },
            singleLine = true,
            isError = wrong,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        if (wrong) Text(s.pinWrong, color = c.danger)
        Button(::submit, enabled = pin.isNotEmpty()) { Text(s.pinUnlock) }
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** The app lock: unlocks at once when no PIN is set (blank hash). */
@Composable
fun AppPinLockScreen(onUnlocked: () -> Unit) {
    val prefs = koinInject<AppPreferences>()
    val unlock = {
        StockLock.appUnlocked = true
        StockLock.lastActivityMs = System.currentTimeMillis()
        prefs.lastActiveMs = StockLock.lastActivityMs
        onUnlocked()
    }
    if (prefs.appPinHash.isBlank()) LaunchedEffect(Unit) { unlock() } else PinForm(LocalStrings.current.pinLockTitle, unlock)
}

/** Stock screens: asks the app PIN once until a shell resets [StockLock.unlocked]; no PIN set opens [content] at once. */
@Composable
fun StockPinGate(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    val prefs = koinInject<AppPreferences>()
    if (StockLock.unlocked || prefs.appPinHash.isBlank()) {
        content()
    } else {
        ScreenFrame(title, onBack) { PinForm(LocalStrings.current.stockPinHint) { StockLock.unlocked = true } }
    }
}
