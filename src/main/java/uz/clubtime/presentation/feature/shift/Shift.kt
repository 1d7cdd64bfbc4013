package uz.clubtime.presentation.feature.shift

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.db.WorkShiftEntity
import uz.clubtime.presentation.feature.reports.computeReport
import uz.clubtime.presentation.feature.reports.sumByPayMethod
import uz.clubtime.presentation.mvi.MviViewModel

/** The open shift: its start (epoch ms) is kept in prefs; ending it writes the shift's totals. */
class ShiftManager(
    private val prefs: AppPreferences,
    private val sales: SaleLocalDataSource,
    private val expenses: ExpenseRepository,
    private val shifts: WorkShiftLocalDataSource,
) {
    private val start = MutableStateFlow(prefs.get(KEY)?.toLongOrNull())
    val startedAt: Flow<Long?> = start

    fun start() {
        if (start.value != null) return
        val now = Clock.System.now().toEpochMilliseconds()
        prefs.set(KEY, now.toString())
        start.value = now
    }

    /** Closes the open shift: upserts its WorkShiftEntity row and clears the start. */
    suspend fun end() {
        val ms = start.value ?: return
        val from = Instant.fromEpochMilliseconds(ms)
        val d = computeReport(
            agg = sales.observeReport(from, Instant.DISTANT_FUTURE, from).first(),
            products = emptyList(), stations = emptyList(), barCategories = emptyList(),
            includeToday = false, voided = emptyList(), manual = emptyList(),
            expenseByPayMethod = sumByPayMethod(expenses.observeRange(from, Instant.DISTANT_FUTURE).first()),
        )
        shifts.upsert(WorkShiftEntity(newId(), ms, Clock.System.now().toEpochMilliseconds(), d.gameTotal, d.barTotal,
            d.total, d.sessions, d.incomeCash, d.incomeCard, d.incomeTransfer, d.expenseTotal, d.expenseCash,
            d.expenseCard, d.expenseTransfer, d.rentalTotal))
        prefs.set(KEY, null)
        start.value = null
    }

    private companion object { const val KEY = "reports.shiftStart" }
}

data class ShiftState(val startedAt: Instant? = null, val confirmEnd: Boolean = false)

sealed interface ShiftEvent {
    data object Start : ShiftEvent
    /** Asks for a confirmation before the shift ends. */
    data object RequestEnd : ShiftEvent
    data object ConfirmEnd : ShiftEvent
    data object CancelEnd : ShiftEvent
}

class ShiftViewModel(private val manager: ShiftManager) : MviViewModel<ShiftState, ShiftEvent>(ShiftState()) {
    init {
        manager.startedAt.collectWhileObserved { ms ->
            setState { copy(startedAt = ms?.let { Instant.fromEpochMilliseconds(it) }) }
        }
    }

    override fun onEvent(event: ShiftEvent) {
        when (event) {
            ShiftEvent.Start -> manager.start()
            ShiftEvent.RequestEnd -> setState { copy(confirmEnd = true) }
            ShiftEvent.CancelEnd -> setState { copy(confirmEnd = false) }
            ShiftEvent.ConfirmEnd -> {
                setState { copy(confirmEnd = false) }
                viewModelScope.launch { manager.end() }
            }
        }
    }
}
