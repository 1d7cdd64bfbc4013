package uz.clubtime

import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.domain.repository.AuthRepository

/** Tungi rejim (tema) o'zgartirilganda uni joriy til bilan birga backendga ham yuboramiz.
 *  Xato bo'lsa indamaymiz. */
suspend fun pushTheme(auth: AuthRepository, prefs: AppPreferences, mode: ThemeMode) {
    // The unchanged language comes from prefs, and the theme is sent as its enum constant name.
    runCatching { auth.pushPrefs(prefs.language.code, mode.name) }
}
