package uz.clubtime.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the stations panel when the stations content leaves composition.
 */
private class StationsPanelDisposable : DisposableEffectResult {
    /**
     * Runs on leaving composition, so the panel flag resets with the screen.
     */
    override fun dispose() {
        DesktopKeys.setStationsPanelOpen(false)
    }
}
