package uz.clubtime

import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode

/** What the desktop Settings entry needs that the desktop navigation content does not hold. */
class ShellArgs(
    val language: AppLanguage,
    val themeMode: ThemeMode,
    val onLanguageChange: (AppLanguage) -> Unit,
    val onThemeChange: (ThemeMode) -> Unit,
    val showLogout: Boolean,
    val onLogout: (Boolean) -> Unit,
)
