package uz.clubtime.presentation.feature.stations

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import uz.clubtime.core.util.titleCased
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

data class StationTypesState(
    val types: List<StationTypeInfo> = emptyList(),
    val stations: List<Station> = emptyList(),
    val stationsLoaded: Boolean = false,
    val newTypeError: UserMessage? = null,
    val designs: List<String> = cardDesigns,
)

sealed interface StationTypesEvent {
    data class SubmitNewType(val name: String, val type: StationType, val rate: Long, val designId: String) : StationTypesEvent
    data class RenameType(
        val oldName: String, val newName: String, val type: StationType, val rate: Long, val designId: String,
        val tariffs: List<Pair<String, Long>>,
    ) : StationTypesEvent
    data class AddStation(val prefix: String) : StationTypesEvent
    data class RemoveStation(val id: String) : StationTypesEvent
}

class StationTypesViewModel(private val repo: StationRepository) :
    MviViewModel<StationTypesState, StationTypesEvent>(StationTypesState()) {
    init {
        combine(repo.observeTypes(), repo.observeStations(), ::Pair).collectWhileObserved { (t, s) ->
            setState { copy(types = t, stations = s, stationsLoaded = true) }
        }
    }

    override fun onEvent(event: StationTypesEvent) {
        when (event) {
            is StationTypesEvent.SubmitNewType ->
                createNewStationType(event.name, event.type, event.rate, null, event.designId, emptyList())
            is StationTypesEvent.RenameType -> updateStationType(
                event.oldName, event.newName, event.type, event.rate,
                current.types.find { it.prefix == event.oldName }?.vipRate, event.designId, event.tariffs,
            )
            is StationTypesEvent.AddStation -> viewModelScope.launch { repo.addStation(event.prefix) }
            is StationTypesEvent.RemoveStation -> viewModelScope.launch { repo.removeStation(event.id) }
        }
    }

    fun createNewStationType(
        displayName: String, type: StationType, hourlyRate: Long, vipHourlyRate: Long?, designId: String,
        tariffs: List<Pair<String, Long>>,
    ) = save(null, displayName, type, hourlyRate, vipHourlyRate, designId, tariffs) { _, _ -> }

    /** [onComplete] gets (saved, the type's prefix after the save; null when refused). */
    fun updateStationType(
        oldPrefix: String, displayName: String, type: StationType, hourlyRate: Long, vipHourlyRate: Long?,
        designId: String, tariffs: List<Pair<String, Long>>, onComplete: (Boolean, String?) -> Unit = { _, _ -> },
    ) = save(oldPrefix, displayName, type, hourlyRate, vipHourlyRate, designId, tariffs, onComplete)

    private fun save(
        old: String?, displayName: String, type: StationType, rate: Long, vip: Long?, designId: String,
        tariffs: List<Pair<String, Long>>, onComplete: (Boolean, String?) -> Unit,
    ) {
        val name = displayName.trim()
        if (name.isEmpty()) {
            setState { copy(newTypeError = UserMessage.ST_TYPE_NAME_EMPTY) }
            return onComplete(false, null)
        }
        viewModelScope.launch {
            val ok = repo.saveType(old, StationTypeInfo(prefixOf(name), name.titleCased(), type, rate, vip, designId, tariffs))
            setState { copy(newTypeError = if (ok) null else UserMessage.ST_TYPE_EXISTS) }
            onComplete(ok, if (ok) prefixOf(name) else null)
        }
    }
}
