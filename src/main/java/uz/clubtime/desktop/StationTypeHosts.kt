/*
 * Hosts the create and edit forms for station types on top of StationTypesViewModel. It turns
 * view-model state into form inputs and view-model results into navigation. The create host
 * remembers the name being saved and waits for that name to appear in the type list before it
 * calls onCreated. The edit host looks up its group among the grouped stations. It either shows
 * the prefilled form or, once stations have loaded and no save has happened, leaves through
 * onBack. Both hosts collect the view model's one-off messages, so errors show while the form is
 * open.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.feature.stations.groupStations

@Composable
internal fun NewStationTypeHost(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    // Navigate only once the created type's name shows up in state.types; a name already there is
    // refused by the view model, so it is not waited for.
    var pendingName by remember { mutableStateOf<String?>(null) }
    // Keyed on both values, so the check runs when a save is requested and again each time the
    // type list changes. The name match ignores case.
    LaunchedEffect(pendingName, state.types) {
        // Nothing to wait for when no save is pending.
        val name = pendingName ?: return@LaunchedEffect
        if (state.types.any { it.name.equals(name, ignoreCase = true) }) {
            // Cleared before calling onCreated so that a later change to state.types cannot
            // trigger the navigation a second time.
            pendingName = null
            onCreated(name)
        }
    }
    // Example: with a type "PC" already listed, saving "pc" leaves pendingName null, so the view
    // model's refusal is the only response. Saving "VR" sets pendingName, and navigation waits
    // until "VR" appears in state.types.
    DesktopNewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onSave = { name, type, rate, vipRate, designId, tariffs ->
            pendingName = name.takeIf { n -> state.types.none { it.name.equals(n, ignoreCase = true) } }
            vm.createNewStationType(
                displayName = name,
                type = type,
                hourlyRate = rate,
                vipHourlyRate = vipRate,
                designId = designId,
                tariffs = tariffs,
            )
        },
        onBack = onBack,
    )
}

@Composable
internal fun EditStationTypeHost(prefix: String, onBack: () -> Unit, onRenamed: (String) -> Unit) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    // Recomputed on each recomposition from the latest stations and types. It is null both before
    // loading and after the prefix has gone.
    val group = groupStations(state.stations, state.types).find { it.prefix == prefix }
    // Set on the first save and never reset here, so after any save a missing group no longer
    // sends the user back.
    var saved by remember { mutableStateOf(false) } // a renamed prefix is no missing group: onRenamed navigates
    if (group == null) {
        // Show nothing until the stations have loaded; go back only if the
        // group is still missing once they have.
        LaunchedEffect(state.stationsLoaded) {
            // Keyed on stationsLoaded, so the check runs again when loading finishes.
            if (state.stationsLoaded && !saved) onBack()
        }
        return
    }
    // Prefills the form with the group's values, taking tariffs from its first station and using
    // an empty list when the group has none. After an update, onRenamed fires only when the view
    // model reports a new prefix.
    DesktopNewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onSave = { name, type, rate, vipRate, designId, tariffs ->
            saved = true
            vm.updateStationType(
                oldPrefix = prefix,
                displayName = name,
                type = type,
                hourlyRate = rate,
                vipHourlyRate = vipRate,
                designId = designId,
                tariffs = tariffs,
                onComplete = { _, newPrefix ->
                    if (newPrefix != null) onRenamed(newPrefix)
                },
            )
        },
        onBack = onBack,
        prefix = group.prefix,
        type = group.type,
        rate = group.rate,
        designId = group.designId,
        tariffs = group.stations.firstOrNull()?.tariffs ?: emptyList(),
    )
}
