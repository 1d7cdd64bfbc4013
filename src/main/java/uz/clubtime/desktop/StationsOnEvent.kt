package uz.clubtime.desktop

import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel

// Forwards every stations event to the view model.
class StationsOnEvent(private val viewModel: StationsViewModel) : (StationsEvent) -> Unit {
    /**
     * Being a function type, it can be passed straight in as a callback.
     */
    override fun invoke(event: StationsEvent) {
        viewModel.onEvent(event)
    }
}
