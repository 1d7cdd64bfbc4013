/*
 * Compose disposal result that unregisters the tab step handler.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Return from a DisposableEffect; dispose() runs when the effect leaves composition.
 */
class TabStepHandlerReset : DisposableEffectResult { override fun dispose() { DesktopKeys.setTabStepHandler(null) } }
