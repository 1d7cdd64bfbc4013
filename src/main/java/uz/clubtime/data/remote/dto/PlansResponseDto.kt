/*
 * Holds a decoded plans payload: a plan list, a rate and two flags.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON take these defaults instead of failing decoding.
 */
@Serializable
data class PlansResponseDto(
    val plans: List<PlanDto> = emptyList(),
    @SerialName("usd_rate") val usdRate: Double = 0.0,
    val autopay: Boolean = false,
    @SerialName("google_play") val googlePlay: Boolean = false,
)
