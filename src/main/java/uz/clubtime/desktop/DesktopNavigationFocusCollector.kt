package uz.clubtime.desktop

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector

// Clears focus whenever the collected value is 0.
private fun desktopNavigationFocusCollector(focusMgr: FocusManager) = FlowCollector<Int> { id ->
    if (id == 0) focusMgr.clearFocus(true)
}
