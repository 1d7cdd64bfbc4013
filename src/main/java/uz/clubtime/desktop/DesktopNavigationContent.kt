/*
 * Shows the desktop navigation area as an object that can be used as a composable lambda. It hands
 * the caller's shared back stack to a NavDisplay that is centred and width-capped in the window,
 * and maps each route key type to the composable that draws it. The back stack, the tabSwitched
 * flag and the currentTab state belong to the caller and are passed on to several screens, while
 * NavDisplay shows the last key on the list. Forward changes slide the new screen over the old one
 * unless tabSwitched is true, pops slide the leaving screen over the revealed one, and back never
 * empties the stack.
 */
package uz.clubtime.desktop

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay

import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.deskContentMaxWidth
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.CardPreviewRoute
import uz.clubtime.presentation.navigation.ContactRoute
import uz.clubtime.presentation.navigation.DashboardRoute
import uz.clubtime.presentation.navigation.DevicesRoute
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.HelpRoute
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.NotificationsRoute
import uz.clubtime.presentation.navigation.PayMethodRoute
import uz.clubtime.presentation.navigation.PayProcessRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.RejectedOpsRoute
import uz.clubtime.presentation.navigation.ReportHistoryRoute
import uz.clubtime.presentation.navigation.ReportsRoute
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.ReservationHistoryRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.SettingsRoute
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationReservationsRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import uz.clubtime.presentation.navigation.StationsRoute
import uz.clubtime.presentation.navigation.SyncRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaRoute
import uz.clubtime.presentation.navigation.TuyaSetupRoute
import uz.clubtime.presentation.navigation.BarCategoriesRouteEntry
import uz.clubtime.presentation.navigation.BarProductRouteEntry
import uz.clubtime.presentation.navigation.BarProductsRouteContent
import uz.clubtime.presentation.navigation.BarReportRouteEntry
import uz.clubtime.presentation.navigation.ContactRouteContent
import uz.clubtime.presentation.navigation.DevicesRouteContent
import uz.clubtime.presentation.navigation.ExpensesRouteEntry
import uz.clubtime.presentation.navigation.HelpEntry
import uz.clubtime.presentation.navigation.ManualSessionEntry
import uz.clubtime.presentation.navigation.MyCardsEntry
import uz.clubtime.presentation.navigation.NotificationsEntry
import uz.clubtime.presentation.navigation.PayMethodEntry
import uz.clubtime.presentation.navigation.PayProcessEntry
import uz.clubtime.presentation.navigation.PaymentHistoryEntry
import uz.clubtime.presentation.navigation.PaywallRouteContent
import uz.clubtime.presentation.navigation.RejectedOpsRouteContent
import uz.clubtime.presentation.navigation.ReportHistoryEntry
import uz.clubtime.presentation.navigation.ReportsRouteEntry
import uz.clubtime.presentation.navigation.ReservationHistoryEntry
import uz.clubtime.presentation.navigation.ReservationsEntry
import uz.clubtime.presentation.navigation.ShiftsEntry
import uz.clubtime.presentation.navigation.StationFokusEntry
import uz.clubtime.presentation.navigation.StationReportRouteEntry
import uz.clubtime.presentation.navigation.StationTypesEntry
import uz.clubtime.presentation.navigation.SyncRouteContent
import uz.clubtime.presentation.navigation.TuyaDevicesEntry
import uz.clubtime.presentation.navigation.TuyaRouteContent
import uz.clubtime.presentation.navigation.TuyaSetupEntry

/**
 * Desktop navigation content lambda.
 *
 * Shows the back stack in a width-limited [NavDisplay] with slide transitions
 * and registers an entry for every desktop route.
 */
internal class DesktopNavigationContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
    private val strings: Strings,
    private val args: ShellArgs,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The full-size box with TopCenter alignment keeps the capped display centred at the top
        // of a wide window. In a window narrower than deskContentMaxWidth, the display just takes
        // the window width. clipToBounds stops screens sliding by their full width from drawing
        // into the margins beside the column.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Forward changes slide the new screen in from -fullWidth while the old one drifts
            // right by a quarter, over 200 ms, with the new screen on top (z 1). Pops and
            // predictive back mirror this over 180 ms: the revealed screen comes from fullWidth/4
            // beneath (z -1) the leaving one, which exits to -fullWidth. For an 800 px column, a
            // push starts the new screen at x = -800 and ends the old one at x = 200.
            NavDisplay(
                backStack = backStack,
                modifier = Modifier.widthIn(max = deskContentMaxWidth).clipToBounds(),
                onBack = remember(backStack) {
                    {
                        // Back only removes a key while more than one remains, so the bottom key
                        // is never removed. With [DashboardRoute, SettingsRoute], back drops
                        // SettingsRoute; with [DashboardRoute] alone, it does nothing. The handler
                        // is remembered with backStack as its key, so a different list gets a new
                        // handler.
                        if (backStack.size > 1) {
                            // Removing at lastIndex drops exactly the top key, the change the pop
                            // specs below animate.
                            backStack.removeAt(backStack.lastIndex)
                        }
                    }
                },
                transitionSpec = remember {
                    {
                        // Tab switches replace the content without animation
                        if (tabSwitched.value) {
                            // The spec lambda is remembered without a key, so it is built once and
                            // keeps the tabSwitched state it first captured. It reads .value each
                            // time a forward transition starts, so while the flag is true the
                            // screen changes instantly, and later changes slide again once it is
                            // false. The pop specs never read the flag.
                            EnterTransition.None togetherWith ExitTransition.None
                        } else {
                            (
                                slideInHorizontally(
                                    animationSpec = tween(200, easing = FastOutSlowInEasing),
                                ) { fullWidth -> -fullWidth } togetherWith
                                    slideOutHorizontally(
                                        animationSpec = tween(
                                            200,
                                            easing = FastOutSlowInEasing,
                                        ),
                                    ) { fullWidth -> fullWidth / 4 }
                                ).apply { targetContentZIndex = 1f }
                        }
                    }
                },
                popTransitionSpec = remember {
                    {
                        (
                            slideInHorizontally(
                                animationSpec = tween(
                                    180,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) { fullWidth -> fullWidth / 4 } togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(
                                        180,
                                        easing = FastOutSlowInEasing,
                                    ),
                                ) { fullWidth -> -fullWidth }
                            ).apply { targetContentZIndex = -1f }
                    }
                },
                predictivePopTransitionSpec = remember {
                    {
                        (
                            slideInHorizontally(
                                animationSpec = tween(
                                    180,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) { fullWidth -> fullWidth / 4 } togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(
                                        180,
                                        easing = FastOutSlowInEasing,
                                    ),
                                ) { fullWidth -> -fullWidth }
                            ).apply { targetContentZIndex = -1f }
                    }
                },
                entryProvider = entryProvider {
                    // Each entry<T> block draws the screen for a key of type T, receiving that key
                    // as it. This block ignores it, so every DashboardRoute instance shows the
                    // same screen. DashboardContent, StationsRouteContent, BarRouteContent and
                    // StationFokusEntry are the calls here handed tabSwitched and currentTab, the
                    // states this display's transitions depend on.
                    entry<DashboardRoute> {
                        DashboardContent(backStack, tabSwitched, currentTab)
                    }
                    entry<ReservationsRoute> {
                        // Calls shaped X(backStack)(it) first call X with the stack and then
                        // invoke the result with the route key. Calls shaped X(it, backStack) pass
                        // the key directly.
                        ReservationsEntry(backStack)(it)
                    }
                    entry<StationReservationsRoute> {
                        StationReservationsEntry(backStack)(it)
                    }
                    entry<ReservationEditRoute> {
                        // Here the key comes first, followed by the stack.
                        ReservationEditRouteContent(it, backStack)
                    }
                    // These two calls sit directly in the builder rather than inside entry<...>.
                    // They run once while the provider is built, not each time a route is drawn.
                    ReservationHistoryEntry(backStack)
                    NotificationsEntry(backStack)
                    entry<StationsRoute> {
                        // Stations and bar get the stack and both tab states before the key; the
                        // dashboard above gets the same three but never the key.
                        StationsRouteContent(backStack, tabSwitched, currentTab)(it)
                    }
                    entry<BarRoute> {
                        BarRouteContent(backStack, tabSwitched, currentTab)(it)
                    }
                    entry<BarStockRoute> {
                        // The four bar stock, products, product and categories entries are the
                        // only ones given strings, the Strings instance passed to the constructor.
                        BarStockEntry(strings, backStack)(it)
                    }
                    entry<BarProductsRoute> {
                        BarProductsRouteContent(strings, backStack)(it)
                    }
                    entry<BarProductRoute> {
                        BarProductRouteEntry(strings, backStack)(it)
                    }
                    entry<BarCategoriesRoute> {
                        BarCategoriesRouteEntry(strings, backStack)(it)
                    }
                    entry<ReportsRoute> {
                        ReportsRouteEntry(backStack)(it)
                    }
                    entry<ExpensesRoute> {
                        ExpensesRouteEntry(backStack)(it)
                    }
                    entry<BarReportRoute> {
                        BarReportRouteEntry(backStack)(it)
                    }
                    entry<StationReportRoute> {
                        StationReportRouteEntry(backStack)(it)
                    }
                    entry<ReportHistoryRoute> {
                        ReportHistoryEntry(backStack)(it)
                    }
                    entry<ShiftsRoute> {
                        ShiftsEntry(backStack)(it)
                    }
                    entry<HelpRoute> {
                        HelpEntry(backStack)(it)
                    }
                    entry<ContactRoute> {
                        ContactRouteContent(backStack)(it)
                    }
                    entry<DevicesRoute> {
                        DevicesRouteContent(backStack)(it)
                    }
                    entry<TuyaRoute> {
                        TuyaRouteContent(backStack)(it)
                    }
                    entry<TuyaSetupRoute> {
                        TuyaSetupEntry(backStack)(it)
                    }
                    entry<TuyaDevicesRoute> {
                        TuyaDevicesEntry(backStack)(it)
                    }
                    entry<SettingsRoute> {
                        // Settings is the only entry given args, the ShellArgs this class
                        // receives, and it does not take the key.
                        SettingsContent(args, backStack)
                    }
                    entry<SyncRoute> {
                        SyncRouteContent(backStack)(it)
                    }
                    entry<RejectedOpsRoute> {
                        RejectedOpsRouteContent(backStack)(it)
                    }
                    entry<PaywallRoute> {
                        PaywallRouteContent(backStack)(it)
                    }
                    entry<AutopayCardsRoute> {
                        AutopayCardsEntry(backStack)(it)
                    }
                    entry<AddCardRoute> {
                        // The result of AddCardContent(backStack) is invoked with no arguments, so
                        // the AddCardRoute key is not passed on.
                        AddCardContent(backStack)()
                    }
                    entry<MyCardsRoute> {
                        MyCardsEntry(backStack)(it)
                    }
                    entry<PayMethodRoute> {
                        PayMethodEntry(backStack)(it)
                    }
                    entry<PayProcessRoute> {
                        // Payment process and payment history take the key first, like the
                        // reservation edit entry.
                        PayProcessEntry(it, backStack)
                    }
                    entry<PaymentHistoryRoute> {
                        PaymentHistoryEntry(it, backStack)
                    }
                    entry<CardPreviewRoute> {
                        // Card preview and, below, new station type use only the stack; neither
                        // receives its route key.
                        CardPreviewContent(backStack)
                    }
                    entry<StationTypesRoute> {
                        StationTypesEntry(it, backStack)
                    }
                    entry<NewStationTypeRoute> {
                        NewStationTypeContent(backStack)
                    }
                    entry<ManualSessionRoute> {
                        ManualSessionEntry(it, backStack)
                    }
                    entry<StationTypeRoute> {
                        StationTypeRouteContent(it, backStack)
                    }
                    entry<EditStationTypeRoute> {
                        EditStationTypeRouteContent(it, backStack)
                    }
                    // Like the reservation-history and notifications calls, this one runs at build
                    // time outside entry<...>. It is the only such call also given tabSwitched and
                    // currentTab.
                    StationFokusEntry(backStack, tabSwitched, currentTab)
                },
            )
        }
    }
}
