package uz.clubtime.presentation.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.desktop.DeskRangeChip
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.RangeRow
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.payLabel
import uz.clubtime.presentation.feature.reports.reportWindow
import uz.clubtime.presentation.feature.reports.short

/** Expenses of the report range, and a form to add one (amount, pay method, note). */
@Composable
fun ExpensesScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val vm = koinViewModel<ReportsViewModel>()
    val st by vm.state.collectAsState()
    val repo = koinInject<ExpenseRepository>()
    val list by remember(st.range, st.customStart, st.customEnd) {
        val w = reportWindow(st.range, st.customStart, st.customEnd)
        repo.observeRange(w.start, w.endExclusive)
    }.collectAsState(emptyList())
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(PayMethod.CASH) }
    var note by remember { mutableStateOf("") }
    ScreenFrame(s.rpExpenses, onBack) {
        RangeRow(st.range, { vm.onEvent(ReportsEvent.SetRange(it)) }) { a, b -> vm.onEvent(ReportsEvent.SetCustomRange(a, b)) }
        OutlinedTextField(amount, { v -> amount = v.filter { it.isDigit() } }, label = { Text(s.rpAmount) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PayMethod.entries.forEach { m -> DeskRangeChip(payLabel(s, m), method == m) { method = m } }
        }
        OutlinedTextField(note, { note = it }, label = { Text(s.rpNote) }, singleLine = true)
        Button({ repo.add(amount.toLong(), method, note); amount = ""; note = "" }, enabled = (amount.toLongOrNull() ?: 0) > 0) {
            Text(s.add)
        }
        LabelValue(s.shiftExpenseTotal, formatMoney(list.sumOf { it.amount }))
        LazyColumn {
            items(list.size) { i ->
                val e = list[i]
                LabelValue("${e.at.short()} · ${payLabel(s, e.payMethod)} · ${e.note}", formatMoney(e.amount))
            }
        }
    }
}
