/*
 * Keeps this device's view of who controls the club. fetchStatus, claim and take ask the backend
 * and pass the answer to update, which rewrites state and saves the role in prefs. Writers call
 * guardWrite before changing data. guardWrite reads only the current state and signals a refusal
 * through blocked.
 */
package uz.clubtime.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.ControlStatusDto

/**
 * Control as this device sees it. [staleSelf]: the controller carries this device's name under another id
 * (an earlier install of this device).
 */
data class ControlState(val isController: Boolean = true, val controllerName: String = "", val staleSelf: Boolean = false)

/** One device of the club controls (writes); the others observe. Unknown or offline counts as controller. */
class ControlManager(private val api: TimeClubApi, private val prefs: AppPreferences) {
    private val _state = MutableStateFlow(ControlState())
    val state: StateFlow<ControlState> = _state.asStateFlow()
    /**
     * The extra buffer lets guardWrite emit with tryEmit from non-suspending code; with no
     * collector the event is dropped.
     */
    private val _blocked = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    /** Emits true each time a write is refused because another device controls. */
    val blocked: Flow<Boolean> = _blocked

    /**
     * A failure returns null and leaves state as it was.
     */
    suspend fun fetchStatus(): ControlStatusDto? = runCatching { api.controlStatus() }.getOrNull()?.also(::update)

    /** Claims control when no device holds it; otherwise just refreshes [state]. */
    suspend fun claim(): ControlStatusDto? = runCatching { api.claimControl() }.getOrNull()?.also(::update)

    /** Takes control from the current controller; returns an error message, or null when it worked. */
    suspend fun take(): String? = try {
        update(api.takeControl())
        null
    } catch (e: Exception) {
        // Any failure gives the localized message in the device's language, and state stays
        // unchanged.
        Strings.of(prefs.language).takeControlFailed
    }

    /** True when this device may write; otherwise emits on [blocked] and the caller refuses the write. */
    fun guardWrite(): Boolean {
        if (_state.value.isController) return true
        _blocked.tryEmit(true)
        return false
    }

    private fun update(s: ControlStatusDto) {
        s.role?.let { prefs.role = it }
        val me = prefs.deviceId
        // A null controller id, or one equal to this device's id, makes this device the
        // controller. With controller id "B", this device "A" and a controller name equal to this
        // device's name, isController is false and staleSelf is true.
        _state.value = ControlState(
            isController = s.controllerId == null || s.controllerId == me,
            controllerName = s.controllerName.orEmpty(),
            staleSelf = s.controllerId != null && s.controllerId != me && s.controllerName == prefs.deviceName,
        )
    }
}
