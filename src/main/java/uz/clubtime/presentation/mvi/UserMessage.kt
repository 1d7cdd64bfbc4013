package uz.clubtime.presentation.mvi

import uz.clubtime.core.i18n.Strings

/** One-shot messages a view model shows; each reads its text from [Strings]. */
enum class UserMessage(val text: (Strings) -> String) {
    // ---- core ----
    // ---- backend ----
    // ---- stations ----
    // ---- bar ----
    // ---- reports ----
    REPORT_SENT({ it.reportSent }),
    NO_INTERNET({ it.noInternet }),
    // ---- reservations ----
    // ---- settings ----
}
