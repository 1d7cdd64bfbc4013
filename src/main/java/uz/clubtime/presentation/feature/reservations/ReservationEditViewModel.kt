package uz.clubtime.presentation.feature.reservations

import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.data.local.ReservationLocalDataSource
import uz.clubtime.domain.model.Reservation
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage
import uz.clubtime.presentation.navigation.ReservationEditRoute

/** The editor's fields as typed; [gid] 0 is a new reservation. [closed] is set once saved or deleted. */
data class ReservationEditState(
    val gid: Long = 0, val seriesId: String = "", val stationId: String = "", val client: String = "",
    val date: String = "", val time: String = "", val minutes: String = "60", val closed: Boolean = false,
)

sealed interface ReservationEditEvent {
    data class Load(val route: ReservationEditRoute) : ReservationEditEvent
    class Edit(val change: ReservationEditState.() -> ReservationEditState) : ReservationEditEvent
    data object Save : ReservationEditEvent
    data object Delete : ReservationEditEvent
}

class ReservationEditViewModel(private val source: ReservationLocalDataSource) :
    MviViewModel<ReservationEditState, ReservationEditEvent>(ReservationEditState()) {
    private val zone get() = TimeZone.currentSystemDefault()

    override fun onEvent(event: ReservationEditEvent) {
        when (event) {
            is ReservationEditEvent.Load -> setState { load(event.route) }
            is ReservationEditEvent.Edit -> setState(event.change)
            ReservationEditEvent.Save -> save()
            ReservationEditEvent.Delete -> source.getBySeries(current.seriesId)?.let {
                if (source.delete(it)) { notify(UserMessage.RES_DELETED); setState { copy(closed = true) } }
            }
        }
    }

    /** seriesId opens that reservation; else replayGid copies station, client and minutes; seedActivation sets the station. */
    private fun load(route: ReservationEditRoute): ReservationEditState {
        val open = route.seriesId?.let { source.getBySeries(it) }
        if (open != null) return ReservationEditState(open.gid, open.seriesId, open.stationId, open.client).at(open.start, open.minutes)
        val next = Clock.System.now().toLocalDateTime(zone).let { LocalDateTime(it.date, LocalTime(it.hour, 0)).toInstant(zone).toDeprecatedInstant() }
        val replay = route.replayGid?.let { source.get(it) }
        return ReservationEditState(stationId = route.seedActivation ?: replay?.stationId.orEmpty(), client = replay?.client.orEmpty())
            .at(next + 1.hours, replay?.minutes ?: 60)
    }

    private fun ReservationEditState.at(start: Instant, min: Int) =
        start.toLocalDateTime(zone).let { copy(date = it.date.toString(), time = it.time.toString().take(5), minutes = min.toString()) }

    private fun save() {
        val st = current
        if (st.client.isBlank()) return notify(UserMessage.RES_CLIENT_EMPTY)
        val start = runCatching { LocalDateTime(LocalDate.parse(st.date.trim()), LocalTime.parse(st.time.trim())).toInstant(zone).toDeprecatedInstant() }.getOrNull()
        val minutes = st.minutes.trim().toIntOrNull()?.takeIf { it > 0 }
        if (st.stationId.isBlank() || start == null || minutes == null) return notify(UserMessage.RES_BAD_INPUT)
        val saved = source.save(Reservation(st.gid, st.seriesId, st.stationId, st.client.trim(), start, minutes)) ?: return
        notify(UserMessage.RES_SAVED)
        setState { copy(gid = saved.gid, seriesId = saved.seriesId, closed = true) }
    }
}
