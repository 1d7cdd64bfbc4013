/*
 * Wire shapes for the core backend routes: prefs, notifications, control, sync, time, version and
 * devices. Fields with defaults may be missing from an answer and still decode. SyncResponseDto
 * ties each SyncResultDto to a queued op by id, and a rejected result carries the reason that
 * SyncQueue stores.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrefsDto(val language: String, val theme: String)

@Serializable
data class NotifyStatusDto(val enabled: Boolean = false, val deliverable: Int = 0, val connected: Boolean = false)

@Serializable
data class NotifyEventDto(val text: String, val kind: String, val id: String)

/** Who controls the club; [role] is the asking device's role. */
@Serializable
data class ControlStatusDto(
    val controllerId: String? = null,
    val controllerName: String? = null,
    val role: String? = null,
)

/**
 * at is the op's epoch-ms queue time from SyncQueue, sent unchanged.
 */
@Serializable
data class SyncOpDto(val id: String, val kind: String, val payload: String, val at: Long)

@Serializable
data class SyncRequestDto(val ops: List<SyncOpDto>)

@Serializable
data class SyncResultDto(val id: String, val accepted: Boolean, val reason: String? = null)

@Serializable
data class SyncResponseDto(val blocked: Boolean = false, val results: List<SyncResultDto> = emptyList())

@Serializable
data class ServerTimeDto(val now: Long)

@Serializable
data class VersionDto(val latest: String)

@Serializable
data class DeviceDto(val id: String, val name: String, val role: String, val controller: Boolean)
