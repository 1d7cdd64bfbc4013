/*
 * Turns ReportData into a localized plain-text report for a chat, taking every label from Strings
 * and formatting every amount through formatMoney. It builds two strings: a head with income, its
 * split by payment type and, when there were expenses, the expense and remainder blocks; and a
 * tops part with the best stations and products. The two are joined and trimmed, and if the result
 * is longer than MAX_TEXT only the head is returned.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.formatMoney

/** Сколько строк каждого топа печатать. */
private const val TOP_ROWS = 5

/** Лимит длины текста отчёта. */
private const val MAX_TEXT = 2000

/**
 * Собирает понятный текст отчёта для отправки в чат.
 * При превышении [MAX_TEXT] отрезаем только топы (цифры выручки и расходов не теряем).
 */
fun buildReportText(data: ReportData, periodLabel: String, clubName: String?, s: Strings): String {
    val head = buildString {
        append("📊 ").append(s.navReports)
        if (!clubName.isNullOrBlank()) append(" · ").append(clubName)
        appendLine()
        appendLine(periodLabel)

        // Приход
        appendLine()
        appendLine("💰 ${s.cashIncome.uppercase()}")
        appendLine("🎱 ${s.game}: ${data.gameTotal.formatReportMoney()}")
        appendLine("🍹 ${s.navBar}: ${data.barTotal.formatReportMoney()}")
        // The rental line appears only for a positive total, while game and bar lines are printed
        // even at zero.
        if (data.rentalTotal > 0) appendLine("🛠 ${s.rentalTitle}: ${data.rentalTotal.formatReportMoney()}")
        appendLine("🧾 ${s.sessionsCount}: ${data.sessions}")
        appendLine("= ${s.shiftIncomeTotal}: ${data.total.formatReportMoney()}")
        appendLine()
        appendLine("${s.payType}:")
        appendLine("   ${s.payCash}: ${data.incomeCash.formatReportMoney()}")
        appendLine("   ${s.payCard}: ${data.incomeCard.formatReportMoney()}")
        appendLine("   ${s.payTransfer}: ${data.incomeTransfer.formatReportMoney()}")

        // Расход и «в кассе» — только если расходы вообще были
        if (data.expenseTotal > 0) {
            appendLine()
            appendLine("💸 ${s.cashExpense.uppercase()}")
            appendLine("   ${s.payCash}: ${data.expenseCash.formatReportMinus()}")
            appendLine("   ${s.payCard}: ${data.expenseCard.formatReportMinus()}")
            appendLine("   ${s.payTransfer}: ${data.expenseTransfer.formatReportMinus()}")
            appendLine("= ${s.shiftExpenseTotal}: ${data.expenseTotal.formatReportMinus()}")

            appendLine()
            appendLine("💵 ${s.shiftCashLeftTitle.uppercase()}")
            appendLine("   ${s.payCash}: ${data.cashLeft.formatReportMoney()}")
            // Card and transfer remainders are computed here as income minus expense, e.g. 500
            // card income and 200 card expense print 300, while cash and the grand total come
            // ready from cashLeft and netLeft.
            appendLine("   ${s.payCard}: ${(data.incomeCard - data.expenseCard).formatReportMoney()}")
            appendLine("   ${s.payTransfer}: ${(data.incomeTransfer - data.expenseTransfer).formatReportMoney()}")
            appendLine("= ${s.total}: ${data.netLeft.formatReportMoney()}")
        }
    }

    val tops = buildString {
        if (data.topStations.isNotEmpty()) {
            appendLine()
            appendLine("🏆 ${s.topStationsTitle.uppercase()}")
            // take caps each list at TOP_ROWS, so a shorter list prints all its rows, and an empty
            // list skips the whole section with its heading.
            data.topStations.take(TOP_ROWS).forEach { appendLine("   ${it.name} — ${it.amount.formatReportMoney()}") }
        }
        if (data.topProducts.isNotEmpty()) {
            appendLine()
            appendLine("🍹 ${s.topSoldTitle.uppercase()}")
            data.topProducts.take(TOP_ROWS).forEach { appendLine("   ${it.name} × ${it.qty} — ${it.amount.formatReportMoney()}") }
        }
    }

    // trimEnd drops the trailing newline left by the last appendLine before the length is compared
    // with the limit.
    val full = (head + tops).trimEnd()
    // For example, a 2100-character full text returns the head alone, trimmed the same way.
    return if (full.length <= MAX_TEXT) full else head.trimEnd() // вылезли за лимит — без топов
}

private fun Long.formatReportMoney(): String = formatMoney(this)

/** «кассовый» минус для расходов, чтобы в отчёте они явно читались как расход. */
private fun Long.formatReportMinus(): String = if (this == 0L) 0L.formatReportMoney() else "\u2212" + this.formatReportMoney()
