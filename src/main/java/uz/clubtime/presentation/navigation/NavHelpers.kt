/*
 * Holds navigation helpers for the phone shell: back-stack push and pop, the bottom tab bar, and
 * the two steps of taking control of the club. Each tab owns its own back stack in tabStacks, and
 * the bar reads and writes currentTab and tabSwitched, the same pair that goTab receives.
 * requestTakeControl fills the controller status and raises a confirmation flag, while
 * claimControl performs the take.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.components.SnackbarKind

/** Extension form of [push]. */
fun MutableList<NavKey>.push(key: NavKey) = push(this, key)

/** Extension form of [goTab]. */
fun MutableState<Boolean>.goTab(currentTab: MutableState<BottomTab>, target: BottomTab) = goTab(this, currentTab, target)

/** Pops [stack] down to its root. */
fun popToRoot(stack: MutableList<NavKey>) { while (stack.size > 1) stack.removeAt(stack.lastIndex) }

/** Fetches the current controller, then asks for confirmation. */
suspend fun requestTakeControl(
    control: ControlManager,
    takeControlStatus: MutableState<ControlStatusDto?>,
    askTakeControl: MutableState<Boolean>,
) {
    // The status is written before the flag, so anything shown once askTakeControl turns true
    // already has the current controller; if fetchStatus throws, the flag is never raised.
    takeControlStatus.value = control.fetchStatus()
    askTakeControl.value = true
}

/** Takes control; a failure message shows as an error snackbar. */
suspend fun claimControl(control: ControlManager, snackbarController: SnackbarController) {
    // take returns null on success (ControlTest relies on this) and a message otherwise, so a
    // successful take shows nothing.
    control.take()?.let { snackbarController.show(it, SnackbarKind.ERROR) }
}

/**
 * The when is exhaustive over BottomTab, so a new tab fails to compile until it has an icon.
 */
internal fun tabIcon(tab: BottomTab): ImageVector = when (tab) {
    BottomTab.DASHBOARD -> Icons.Filled.Dashboard
    BottomTab.STATIONS -> Icons.Filled.SportsEsports
    BottomTab.BAR -> Icons.Filled.LocalBar
    BottomTab.REPORTS -> Icons.Filled.Assessment
    BottomTab.SETTINGS -> Icons.Filled.Settings
}

/** Phone tab bar: a tap on another tab switches to it, a tap on the current one pops it to its root. */
@Composable
fun AppBottomBar(
    tabs: List<BottomTab>,
    tabStacks: Map<BottomTab, SnapshotStateList<NavKey>>,
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
    strings: Strings,
) {
    // Items follow the order of tabs, which may hold fewer than all BottomTab values; tabStacks
    // needs a stack for every listed tab, since getValue throws NoSuchElementException for a
    // missing one.
    NavigationBar(containerColor = AppTheme.colors.surface) {
        // Reselecting the current tab trims its stack to the first entry, so three entries become
        // one, and a stack of one is left as it is.
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = tab == currentTab.value,
                onClick = {
                    if (tab == currentTab.value) popToRoot(tabStacks.getValue(tab)) else goTab(tabSwitched, currentTab, tab)
                },
                icon = { Icon(tabIcon(tab), null) },
                label = { Text(tabLabel(tab, strings)) },
            )
        }
    }
}
