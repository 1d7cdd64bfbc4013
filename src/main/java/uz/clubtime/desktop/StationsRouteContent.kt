/*
 * Renders the stations route by wrapping StationsRouteBody in Opaque. The route's own value is
 * ignored.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.StationsRoute

/**
 * Keeps the back stack and both tab states only to pass them unchanged to StationsRouteBody.
 */
internal class StationsRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") route: StationsRoute) {
        Opaque {
            // Navigation and tab switching for the stations screen are handled inside
            // StationsRouteBody.
            StationsRouteBody(backStack, tabSwitched, currentTab)
        }
    }
}
