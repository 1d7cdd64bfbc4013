/*
 * Lists the one-shot messages view models can emit, grouped by feature. Each constant holds a
 * lambda that picks its text from a Strings instance, so the text is looked up when the lambda is
 * called and follows the language of the Strings passed at that moment.
 */
package uz.clubtime.presentation.mvi

import uz.clubtime.core.i18n.Strings

/** One-shot messages a view model shows; each reads its text from [Strings]. */
enum class UserMessage(val text: (Strings) -> String) {
    // ---- stations ----
    ST_TYPE_NAME_EMPTY({ it.stTypeNameEmpty }),
    ST_TYPE_EXISTS({ it.stTypeExists }),
    // ---- bar ----
    SALE_DONE({ it.barSaleDone }),
    OUT_OF_STOCK({ it.barOutOfStock }),
    // ---- reports ----
    REPORT_SENT({ it.reportSent }),
    NO_INTERNET({ it.noInternet }),
    // ---- reservations ----
    RES_CLIENT_EMPTY({ it.resClientEmpty }),
    RES_BAD_INPUT({ it.resBadInput }),
    RES_SAVED({ it.resSaved }),
    RES_DELETED({ it.resDeleted }),
    // ---- settings ----
    PROMO_INVALID({ it.promoInvalid }),
    ORDER_CANCELLED({ it.orderCancelledMsg }),
    CARD_INVALID({ it.cardInvalid }),
    OTP_INVALID({ it.otpInvalid }),
    CARD_ADDED({ it.cardAdded }),
    AUTOPAY_REFUSED({ it.autopayRefused }),
    STORE_REFUSED({ it.storeRefused }),
    RESTORE_EMPTY({ it.restoreEmpty }),
}
