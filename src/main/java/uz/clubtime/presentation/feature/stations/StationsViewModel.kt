/*
 * Keeps the station list state in step with the repository and turns user events into session
 * calls. On creation it combines the station and station-type streams; combine waits until both
 * have emitted once, so loaded stays false until then, and after that each new value from either
 * stream replaces both lists. Start and stop events each launch a coroutine in the view model's
 * scope and go straight to the repository, so the state changes only when the observed streams
 * emit again.
 */
package uz.clubtime.presentation.feature.stations

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.mvi.MviViewModel

data class StationsState(
    val stations: List<Station> = emptyList(),
    val types: List<StationTypeInfo> = emptyList(),
    val loaded: Boolean = false,
) {
    /**
     * A getter, not a stored field, so the groups are rebuilt from both lists on every read and
     * never lag behind a copy.
     */
    val groups get() = groupStations(stations, types)
}

sealed interface StationsEvent {
    data class StartSession(val stationId: String, val vip: Boolean = false, val tariff: String? = null, val manual: Boolean = false) : StationsEvent
    data class StopSession(val stationId: String, val payMethod: PayMethod) : StationsEvent
}

class StationsViewModel(private val repo: StationRepository, val bill: ComputeBillUseCase) :
    MviViewModel<StationsState, StationsEvent>(StationsState()) {
    init {
        combine(repo.observeStations(), repo.observeTypes(), ::Pair).collectWhileObserved { (s, t) ->
            setState { copy(stations = s, types = t, loaded = true) }
        }
    }

    override fun onEvent(event: StationsEvent) {
        viewModelScope.launch {
            when (event) {
                is StationsEvent.StartSession -> repo.startSession(event.stationId, event.vip, event.tariff, event.manual)
                is StationsEvent.StopSession -> repo.stopSession(event.stationId, event.payMethod)
            }
        }
    }
}
