package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.desktop.DashboardContent

/** The phone dashboard: the same figures and cards as the desktop one (its cards wrap to the width). */
internal class DashboardScreenGate(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke() = DashboardContent(backStack, tabSwitched, currentTab)
}
