/*
 * Suspends while fetching the control status into shared state, then raises the
 * ask-to-take-control flag, so observers of the flag already see the fetched status.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.MutableState
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager

private suspend fun desktopNavigationControlStatusEffect(
    control: ControlManager,
    takeControlStatus: MutableState<ControlStatusDto?>,
    askTakeControl: MutableState<Boolean>,
) {
    takeControlStatus.value = control.fetchStatus()
    askTakeControl.value = true
}
