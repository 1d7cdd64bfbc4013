package uz.clubtime

import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.domain.repository.AuthRepository

/** Ilovada tilni o'zgartirganda uni joriy tema bilan birga backendga ham yuboramiz.
 *  Xato bo'lsa indamaymiz. */
suspend fun pushLanguage(auth: AuthRepository, lang: AppLanguage, prefs: AppPreferences) {
    // pushPrefs takes both values, so the unchanged theme is read from prefs and sent again.
    runCatching { auth.pushPrefs(lang.code, prefs.theme.name) }
}
