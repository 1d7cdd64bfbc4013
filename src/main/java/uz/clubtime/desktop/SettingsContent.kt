/*
 * Renders the shared settings screen, wires each settings entry to push its route onto the back
 * stack, and adds an update-check row. The row keeps two remembered states. checking disables the
 * button and shows a spinner. found holds the version the update checker last reported. A button
 * press sets checking, then a coroutine scoped to this composition runs the check and afterwards
 * copies the checker's found version into state.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.feature.settings.SettingsScreen
import uz.clubtime.presentation.navigation.ContactRoute
import uz.clubtime.presentation.navigation.DevicesRoute
import uz.clubtime.presentation.navigation.HelpRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.SyncRoute
import uz.clubtime.presentation.navigation.TuyaRoute

/** Desktop settings: the shared screen plus "check for updates" (progress while checking, the found version after). */
@Composable
fun SettingsContent(args: ShellArgs, backStack: SnapshotStateList<NavKey>) {
    val s = LocalStrings.current
    val snackbar = LocalSnackbarController.current
    val updateChecker = koinInject<UpdateChecker>()
    // Survives recomposition but not leaving the screen, so a fresh visit starts in the
    // not-checking state.
    val checking = remember { mutableStateOf(false) }
    // Seeded from the checker, which is a Koin single, so a version found on an earlier visit
    // shows at once.
    val found = remember { mutableStateOf(updateChecker.foundVersion) }
    // This scope is cancelled when SettingsContent leaves the composition, which also cancels a
    // running check.
    val scope = rememberCoroutineScope()
    SettingsScreen(
        language = args.language,
        themeMode = args.themeMode,
        onLanguage = args.onLanguageChange,
        onTheme = args.onThemeChange,
        showLogout = args.showLogout,
        onLogout = args.onLogout,
        onHelp = { backStack.add(HelpRoute) },
        onContact = { backStack.add(ContactRoute) },
        onDevices = { backStack.add(DevicesRoute) },
        onTuya = { backStack.add(TuyaRoute) },
        onSync = { backStack.add(SyncRoute) },
        onPaywall = { backStack.add(PaywallRoute()) },
        onPaymentHistory = { backStack.add(PaymentHistoryRoute) },
        onMyCards = { backStack.add(MyCardsRoute) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // checking is set before the coroutine is launched, so the button is disabled from the
            // next recomposition on, even before the check starts.
            OutlinedButton({
                checking.value = true
                scope.launch {
                    // checking is handed to checkManualUpdate; nothing else in this function sets
                    // it back to false.
                    checkManualUpdate(snackbar, s, updateChecker, checking)
                    // Read again after the check returns, so the row shows whatever the checker
                    // recorded.
                    found.value = updateChecker.foundVersion
                }
            }, enabled = !checking.value) { Text(s.checkUpdates) }
            if (checking.value) CircularProgressIndicator(Modifier.padding(start = 12.dp))
            // Shown only when a version is known; null hides the text.
            found.value?.let { Text(s.updateFound(it), Modifier.padding(start = 12.dp), color = AppTheme.colors.accent) }
        }
    }
}
