package uz.clubtime.core.i18n

import androidx.compose.runtime.staticCompositionLocalOf

enum class AppLanguage(val code: String) { UZ("uz"), RU("ru") }

/** Every text the program shows; one instance per language. */
class Strings private constructor(val language: AppLanguage) {
    private fun t(uz: String, ru: String) = if (language == AppLanguage.RU) ru else uz

    // ---- shell ----
    val ok = t("OK", "OK")
    val cancel = t("Bekor qilish", "Отмена")
    val back = t("Orqaga", "Назад")
    val save = t("Saqlash", "Сохранить")
    val delete = t("O'chirish", "Удалить")
    val add = t("Qo'shish", "Добавить")
    val loadMore = t("Yana yuklash", "Загрузить ещё")
    val empty = t("Hozircha bo'sh", "Пока пусто")
    val navDashboard = t("Bosh sahifa", "Главная")
    val navStations = t("Stansiyalar", "Станции")
    val navBar = t("Bar", "Бар")
    val navReports = t("Hisobotlar", "Отчёты")
    val navSettings = t("Sozlamalar", "Настройки")
    val subBlockedTitle = t("Obuna to'lanmagan", "Подписка не оплачена")
    val subBlockedBody = t("Sinxronlash to'xtatildi: obunani to'lang.", "Синхронизация остановлена: оплатите подписку.")

    // ---- core ----
    val noInternet = t("Internet yo'q", "Нет интернета")

    // ---- backend ----

    // ---- stations ----

    // ---- bar ----

    // ---- reports ----
    val reportSent = t("Hisobot yuborildi", "Отчёт отправлен")

    // ---- reservations ----

    // ---- settings ----

    companion object {
        val UZ = Strings(AppLanguage.UZ)
        val RU = Strings(AppLanguage.RU)
        fun of(language: AppLanguage) = if (language == AppLanguage.RU) RU else UZ
    }
}

val LocalStrings = staticCompositionLocalOf { Strings.UZ }
