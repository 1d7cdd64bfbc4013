/*
 * Domain types shared by the station, bar and reporting code. Money fields are Long amounts, and
 * times are kotlinx Instants. A Station carries its open session, if any; a null session means the
 * station is free, which StationRepository.startSession requires before opening one. Tariffs are
 * name–price pairs.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Kinds of station. */
enum class StationType { PC, CONSOLE, VR, BILLIARD, OTHER }

/**
 * The repositories store payMethod.name and read it back with valueOf, so renaming an entry breaks
 * reading rows already stored.
 */
enum class PayMethod { CASH, CARD, TRANSFER }

/** An open session on a station; [tariff] names one of the station's tariffs, null = hourly rate. */
data class StationSession(
    val startedAt: Instant,
    val vip: Boolean = false,
    val tariff: String? = null,
    val manual: Boolean = false,
)

/**
 * prefix groups stations into a type; id is the value that sessions and logs reference.
 */
data class Station(
    val id: String,
    val name: String,
    val prefix: String,
    val type: StationType,
    val rate: Long,
    val tariffs: List<Pair<String, Long>> = emptyList(),
    val session: StationSession? = null,
    val vipRate: Long? = null,
)

/** A station type as the types list shows it. */
data class StationTypeInfo(
    val prefix: String,
    val name: String,
    val type: StationType,
    val rate: Long,
    val vipRate: Long?,
    val designId: String,
    val tariffs: List<Pair<String, Long>> = emptyList(),
)

data class BarCategory(val id: String, val name: String)

/**
 * Rental products are sold without lowering stock, because ProductRepository.checkout skips the
 * decrement for them.
 */
data class Product(
    val id: String,
    val name: String,
    val categoryId: String?,
    val price: Long,
    val stock: Long,
    val rental: Boolean = false,
)

/** A closed (or voided) session, written when a session stops. */
data class SessionLog(
    val id: String,
    val stationId: String,
    val stationName: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val amount: Long,
    val payMethod: PayMethod,
    val manual: Boolean = false,
    val voided: Boolean = false,
)

/** A booking of a station; [gid] is its row id, [seriesId] its stable id (routes open it by this). */
data class Reservation(
    val gid: Long,
    val seriesId: String,
    val stationId: String,
    val client: String,
    val start: Instant,
    val minutes: Int,
)
