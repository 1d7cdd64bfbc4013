/*
 * Shows the shift KPI card. Start only sets a confirmation flag owned by the caller, while end
 * sends a RequestEnd event to the shift view model.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import uz.clubtime.presentation.feature.shift.ShiftEvent
import uz.clubtime.presentation.feature.shift.ShiftState
import uz.clubtime.presentation.feature.shift.ShiftViewModel

internal class ShiftCardContent(
    private val shiftVm: ShiftViewModel,
    private val shiftState: State<ShiftState>,
    private val now: State<Instant>,
    private val showStartConfirm: MutableState<Boolean>,
) {
    /**
     * startedAt is force-unwrapped, so invoke this only while the shift state holds a start time,
     * or it throws.
     */
    @Composable
    operator fun invoke(m: Modifier) = DeskShiftKpiCard(
        startedAt = shiftState.value.startedAt!!,
        now       = now.value,
        onStart   = { showStartConfirm.value = true },
        onEnd     = { shiftVm.onEvent(ShiftEvent.RequestEnd) },
        modifier  = m,
    )
}
