/*
 * Connects the settings screen to navigation. Language, theme and logout values and their
 * callbacks pass straight to SettingsScreen inside Opaque. Every other link pushes a route key
 * onto the shared backStack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import androidx.compose.runtime.snapshots.SnapshotStateList
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.presentation.feature.settings.SettingsScreen

/**
 * Sozlamalar sahifasi: til/mavzu, shuningdek Yordam/Aloqa/Qurilmalar/Tuya/
 * Sinxronizatsiya/Tarif/To'lovlar tarixi/Kartalarim sahifalariga o'tkazish.
 */
@Composable
internal fun SettingsRouteEntry(
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    showLogout: Boolean,
    onLogout: (Boolean) -> Unit,
    backStack: SnapshotStateList<NavKey>,
) =
    Opaque {
        // All navigation callbacks push onto the backStack list given here, so the caller must
        // pass the same list its navigation host displays. PaywallRoute is the only key built with
        // a call, so each tap pushes a new instance.
        SettingsScreen(
            language = language,
            themeMode = themeMode,
            onLanguage = onLanguageChange,
            onTheme = onThemeChange,
            showLogout = showLogout,
            onLogout = onLogout,
            onHelp = { backStack.push(HelpRoute) },
            onContact = { backStack.push(ContactRoute) },
            onDevices = { backStack.push(DevicesRoute) },
            onTuya = { backStack.push(TuyaRoute) },
            onSync = { backStack.push(SyncRoute) },
            onPaywall = { backStack.push(PaywallRoute()) },
            onPaymentHistory = { backStack.push(PaymentHistoryRoute) },
            onMyCards = { backStack.push(MyCardsRoute) },
        )
    }
