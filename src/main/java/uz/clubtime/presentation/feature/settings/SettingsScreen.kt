/*
 * Settings entry screen and small information screens. SettingsScreen leaves language and theme to
 * the caller, receiving them as arguments and reporting changes through callbacks. PIN and
 * auto-lock are read from AppPreferences once and written straight back on change, mirrored in
 * local state so chips and buttons redraw. Logout goes through a confirmation dialog. HelpScreen
 * and ContactScreen show fixed text and device details, and DevicesScreen loads the club's devices
 * once from the backend.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.appVersionName
import uz.clubtime.core.util.hashPin
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.DeviceDto
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.ScreenFrame

/**
 * Muted semibold heading with top spacing, used between setting groups.
 */
@Composable
private fun Section(title: String) =
    Text(title, Modifier.padding(top = 8.dp), color = AppTheme.colors.muted, fontWeight = FontWeight.SemiBold)

/**
 * Horizontal row spaced by 8 dp, used for chips and the PIN controls.
 */
@Composable
private fun Chips(content: @Composable RowScope.() -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)

/**
 * Full-width clickable text row with vertical padding as its touch area.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) =
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), color = AppTheme.colors.text)

/** Language, theme, PIN and auto-lock, links to the other settings pages, logout; [extra] adds desktop rows. */
@Composable
fun SettingsScreen(
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguage: (AppLanguage) -> Unit,
    onTheme: (ThemeMode) -> Unit,
    showLogout: Boolean,
    onLogout: (Boolean) -> Unit,
    onHelp: () -> Unit,
    onContact: () -> Unit,
    onDevices: () -> Unit,
    onTuya: () -> Unit,
    onSync: () -> Unit,
    onPaywall: () -> Unit,
    onPaymentHistory: () -> Unit,
    onMyCards: () -> Unit,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    val s = LocalStrings.current
    val prefs = koinInject<AppPreferences>()
    val snackbar = LocalSnackbarController.current
    // Preferences are read only on first composition, so every write below also updates this local
    // state to redraw the screen.
    var pinSet by remember { mutableStateOf(prefs.appPinHash.isNotBlank()) }
    var pin by remember { mutableStateOf("") }
    var lockMinutes by remember { mutableStateOf(prefs.autoLockMinutes) }
    var askLogout by remember { mutableStateOf(false) }
    ScreenFrame(s.navSettings, null) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Section(s.settingsLanguage)
            Chips {
                AppLanguage.entries.forEach { l ->
                    FilterChip(l == language, { onLanguage(l) }, { Text(if (l == AppLanguage.UZ) s.langUz else s.langRu) })
                }
            }
            Section(s.settingsTheme)
            Chips {
                ThemeMode.entries.forEach { m ->
                    val label = when (m) { ThemeMode.LIGHT -> s.themeLight; ThemeMode.DARK -> s.themeDark; ThemeMode.SYSTEM -> s.themeSystem }
                    FilterChip(m == themeMode, { onTheme(m) }, { Text(label) })
                }
            }
            Section(s.pinTitle)
            Chips {
                // Keeps digits only, at most 8.
                OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, Modifier.weight(1f), label = { Text(s.pinNew) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                // Only the hash is written to preferences and the field is cleared afterwards; the
                // button is enabled from 4 digits.
                Button({ prefs.appPinHash = hashPin(pin); pin = ""; pinSet = true; snackbar.showText(s.pinSaved) }, enabled = pin.length >= 4) {
                    Text(if (pinSet) s.pinChange else s.pinSet)
                }
                // Clearing writes an empty hash, which the blank check above reads as no PIN on
                // the next visit.
                if (pinSet) TextButton({ prefs.appPinHash = ""; pinSet = false; snackbar.showText(s.pinCleared) }) { Text(s.pinClear) }
            }
            Section(s.autoLock)
            Chips {
                // Fixed choices; a stored value outside them leaves no chip selected.
                listOf(1, 5, 15, 30).forEach { m ->
                    FilterChip(m == lockMinutes, { prefs.autoLockMinutes = m; lockMinutes = m }, { Text(s.minutesShort(m)) })
                }
            }
            // Caller-supplied rows go between auto-lock and the links.
            extra()
            Section(s.settingsMore)
            Link(s.helpTitle, onHelp)
            Link(s.contactTitle, onContact)
            Link(s.devicesTitle, onDevices)
            Link(s.tuyaTitle, onTuya)
            Link(s.syncLink, onSync)
            Link(s.paywallTitle, onPaywall)
            Link(s.payHistory, onPaymentHistory)
            Link(s.myCards, onMyCards)
            // Shown only when the caller allows it; it opens the dialog instead of logging out at
            // once.
            if (showLogout) OutlinedButton({ askLogout = true }) { Text(s.logout, color = AppTheme.colors.danger) }
        }
    }
    // The dialog is outside ScreenFrame so it overlays the whole screen; confirming calls onLogout
    // with true.
    if (askLogout) AlertDialog(
        onDismissRequest = { askLogout = false },
        confirmButton = { TextButton({ askLogout = false; onLogout(true) }) { Text(s.logout) } },
        dismissButton = { TextButton({ askLogout = false }) { Text(s.cancel) } },
        text = { Text(s.logoutAsk) },
    )
}

@Composable
fun HelpScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    ScreenFrame(s.helpTitle, onBack) {
        // The body scrolls because the help text can be longer than the screen.
        Text(s.helpBody, Modifier.verticalScroll(rememberScrollState()), color = AppTheme.colors.text)
    }
}

@Composable
fun ContactScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val prefs = koinInject<AppPreferences>()
    ScreenFrame(s.contactTitle, onBack) {
        Text(s.contactBody, color = AppTheme.colors.text)
        // Device id and app version are shown for the user to quote when making contact.
        LabelValue(s.deviceIdLabel, prefs.deviceId)
        LabelValue(s.versionLabel, appVersionName())
    }
}

/** The club's devices from the backend; the one in control is marked. */
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val api = koinInject<TimeClubApi>()
    // produceState runs the request once on entry. Null means still loading, and runCatching keeps
    // a failure as a value.
    val result by produceState<Result<List<DeviceDto>>?>(null) { value = runCatching { api.devices() } }
    val devices = result?.getOrNull().orEmpty()
    ScreenFrame(s.devicesTitle, onBack) {
        // Loading is checked first, then failure, then an empty list; a list with devices shows no
        // note.
        val note = when {
            result == null -> s.loadingText
            result!!.isFailure -> s.noInternet
            devices.isEmpty() -> s.empty
            else -> null
        }
        note?.let { Text(it, color = AppTheme.colors.muted) }
        devices.forEach { d ->
            LabelValue("${d.name} · ${if (d.role == "manager") s.deviceRoleManager else s.deviceRoleOwner}", if (d.controller) s.controllerMark else "")
        }
    }
}
