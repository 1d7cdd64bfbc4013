/*
 * Hosts the new-station-type form on the desktop back stack and gives the station-type screens
 * their desktop names. Back pops the form only when it is not the last entry, so the stack never
 * empties. On creation, the form's entry is popped first and then StationTypeRoute for the created
 * name is pushed. Back from the detail screen therefore skips the finished form.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.feature.stations.NewStationTypeScreen
import uz.clubtime.presentation.feature.stations.StationTypeDetailScreen
import uz.clubtime.presentation.mvi.UserMessage
import uz.clubtime.presentation.navigation.StationTypeRoute

/** The new-type form; once the type is listed, its detail replaces the form. */
@Composable
internal fun NewStationTypeContent(backStack: SnapshotStateList<NavKey>) = NewStationTypeHost(
    onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
    onCreated = { name -> if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex); push(backStack, StationTypeRoute(name)) },
)

/**
 * Passes the prefix and the back and edit callbacks straight to the shared detail screen.
 */
@Composable
internal fun DesktopStationTypeDetailScreen(prefix: String, onBack: () -> Unit, onEdit: (String) -> Unit) =
    StationTypeDetailScreen(prefix, onBack, onEdit)

/**
 * Every prefill parameter defaults to empty, which gives the blank create form.
 * EditStationTypeHost passes its group's values here to prefill the form.
 */
@Composable
internal fun DesktopNewStationTypeScreen(
    error: UserMessage?, designs: List<String>,
    onSave: (String, StationType, Long, Long?, String, List<Pair<String, Long>>) -> Unit, onBack: () -> Unit,
    prefix: String? = null, type: StationType? = null, rate: Long? = null, designId: String? = null,
    tariffs: List<Pair<String, Long>> = emptyList(),
) = NewStationTypeScreen(error, designs, onSave, onBack, prefix, type, rate, designId, tariffs)
