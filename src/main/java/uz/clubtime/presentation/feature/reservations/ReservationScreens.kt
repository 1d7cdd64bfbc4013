/*
 * Reservation screens: upcoming and past lists read straight from the local data source as flows,
 * and an editor driven by ReservationEditViewModel. Both lists share ReservationList, which draws
 * rows keyed by gid and shows station names resolved through stationNames. Tapping an upcoming
 * row, or the "new" action, hands a ReservationEditRoute back to navigation. The editor sends Load
 * once per route and turns each field change into an Edit event that copies the state. After Save
 * or Delete it checks the view model's closed flag before leaving.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.local.ReservationLocalDataSource
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.presentation.feature.reservations.ReservationEditEvent.Edit
import uz.clubtime.presentation.navigation.ReservationEditRoute

/** Upcoming reservations of every station, or of [stationId]; a row opens the editor, "new" starts one on that station. */
@Composable
fun ReservationsScreen(stationId: String?, onBack: () -> Unit, onEdit: (ReservationEditRoute) -> Unit) {
    val s = LocalStrings.current
    val src = koinInject<ReservationLocalDataSource>()
    // remember is keyed on stationId, so the flow is created again only when the station changes;
    // without the key every recomposition would start a new collection. The list stays empty until
    // the first emission.
    val list by remember(stationId) { src.observeUpcoming(stationId) }.collectAsState(emptyList())
    val names = stationNames()
    // Falls back to the raw id while stations are still loading or the id is unknown, so the title
    // reads as the base title, a colon and the id.
    val title = if (stationId == null) s.resTitle else "${s.resTitle}: ${names[stationId] ?: stationId}"
    // A row opens the editor by series id, so the edit addresses the whole series. The action slot
    // adds a "new" button seeded with this station, which is null on the all-stations list.
    ReservationList(title, onBack, list, names, { onEdit(ReservationEditRoute(seriesId = it.seriesId)) }) {
        TextButton({ onEdit(ReservationEditRoute(seedActivation = stationId)) }) { Text(s.resNew, color = AppTheme.colors.accent) }
    }
}

/**
 * Same screen as ReservationsScreen, for callers whose station id is never null.
 */
@Composable
fun StationReservationsScreen(stationId: String, onBack: () -> Unit, onEdit: (ReservationEditRoute) -> Unit) =
    ReservationsScreen(stationId, onBack, onEdit)

@Composable
fun ReservationHistoryScreen(onBack: () -> Unit) {
    val src = koinInject<ReservationLocalDataSource>()
    // No onClick is passed, so past rows are not clickable, and the action slot is empty.
    val list by remember { src.observePast() }.collectAsState(emptyList())
    ReservationList(LocalStrings.current.resHistory, onBack, list, stationNames(), null) {}
}

@Composable
fun ReservationEditScreen(route: ReservationEditRoute, onBack: () -> Unit) {
    val s = LocalStrings.current
    // The key includes the route, so each distinct route gets its own view model instance instead
    // of reusing one left over from another reservation.
    val vm = koinViewModel<ReservationEditViewModel>(key = "reservation-edit-$route")
    // remember keyed on route sends Load once per route, not on every recomposition.
    remember(route) { vm.onEvent(ReservationEditEvent.Load(route)) }
    val st by vm.state.collectAsState()
    val names = stationNames()
    // Whether the station dropdown is open; this is local UI state, not kept in the view model.
    var pick by remember { mutableStateOf(false) }
    CollectMessages(vm.events)
    // A gid of 0 marks a reservation that has not been saved yet; it selects the "new" title and
    // hides Delete.
    ScreenFrame(if (st.gid == 0L) s.resNew else s.resEdit, onBack) {
        Box {
            // Shows the station name, or the raw id until the names map contains it.
            OutlinedButton({ pick = true }) { Text("${s.resStation}: ${names[st.stationId] ?: st.stationId}") }
            DropdownMenu(pick, { pick = false }) {
                names.forEach { (id, name) ->
                    DropdownMenuItem({ Text(name) }, { vm.onEvent(Edit { copy(stationId = id) }); pick = false })
                }
            }
        }
        // Each field holds a raw string, and every keystroke becomes an Edit event whose lambda
        // copies the state with the new value.
        Field(s.resClient, st.client) { vm.onEvent(Edit { copy(client = it) }) }
        Field(s.resDate, st.date) { vm.onEvent(Edit { copy(date = it) }) }
        Field(s.resTime, st.time) { vm.onEvent(Edit { copy(time = it) }) }
        Field(s.resMinutes, st.minutes) { vm.onEvent(Edit { copy(minutes = it) }) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Navigates back only if the view model reports closed when it is read right after the
            // event; otherwise the screen stays open and any message arrives through
            // CollectMessages.
            Button({ vm.onEvent(ReservationEditEvent.Save); if (vm.current.closed) onBack() }) { Text(s.save) }
            if (st.gid != 0L) OutlinedButton({ vm.onEvent(ReservationEditEvent.Delete); if (vm.current.closed) onBack() }) {
                Text(s.delete, color = AppTheme.colors.danger)
            }
        }
    }
}

/**
 * Full-width single-line text field with a floating label, shared by all editor fields.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/**
 * Shared list body. It shows the empty text above the list when there are no rows, keys rows by
 * gid so items keep their identity across updates, and makes rows clickable only when onClick is
 * given.
 */
@Composable
private fun ReservationList(
    title: String, onBack: () -> Unit, list: List<Reservation>, names: Map<String, String>,
    onClick: ((Reservation) -> Unit)?, actions: @Composable RowScope.() -> Unit,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    ScreenFrame(title, onBack, actions = actions) {
        if (list.isEmpty()) Text(s.empty, color = c.muted)
        LazyColumn {
            items(list, key = { it.gid }) { r ->
                Column(Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable { onClick(r) }).padding(vertical = 6.dp)) {
                    LabelValue(names[r.stationId] ?: r.stationId, formatTime(r.start))
                    // The minutes label is lowercased and appended to the count, giving for
                    // example "client · 90 minutes".
                    Text("${r.client} · ${r.minutes} ${s.resMinutes.lowercase()}", color = c.muted)
                }
                HorizontalDivider(color = c.hairline1)
            }
        }
    }
}

/** Station id to name, from the stations area's repository. */
@Composable
internal fun stationNames(): Map<String, String> {
    // Each call collects on its own, so every screen that uses it subscribes to the repository
    // separately.
    val repo = koinInject<StationRepository>()
    // Until the first emission the map is empty, and callers show raw ids in the meantime.
    val stations by remember { repo.observeStations() }.collectAsState(emptyList())
    return stations.associate { it.id to it.name }
}

/**
 * Converts to the device's current zone and keeps only hours and minutes, so a local time of
 * 14:30:15 shows as its date followed by "14:30".
 */
internal fun formatTime(t: Instant): String =
    t.toLocalDateTime(TimeZone.currentSystemDefault()).let { "${it.date} ${it.time.toString().take(5)}" }
