package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationSession

/** A running bill: whole [minutes] at the hourly [rate]. */
data class Bill(val minutes: Long, val rate: Long, val total: Long)

/** Bills by the minute at the hourly rate: the named tariff's when set, else the VIP rate for VIP sessions, else the station's. */
class ComputeBillUseCase {
    operator fun invoke(station: Station, session: StationSession, now: Instant): Bill {
        val minutes = (now - session.startedAt).inWholeMinutes.coerceAtLeast(0)
        val rate = session.tariff?.let { t -> station.tariffs.firstOrNull { it.first == t }?.second }
            ?: (if (session.vip) station.vipRate else null) ?: station.rate
        return Bill(minutes, rate, minutes * rate / 60)
    }
}
