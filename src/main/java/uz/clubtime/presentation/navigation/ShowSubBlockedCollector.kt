package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Shows the subscription-blocked state whenever the flow emits. */
private class ShowSubBlockedCollector<T>(
    private val showSubBlockedDelegate: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only ever sets true, so repeated emissions leave the state shown.
        showSubBlockedDelegate.value = true
    }
}
