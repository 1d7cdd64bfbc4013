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

/**
 * Desktop navigation content lambda.
 *
 * Shows the back stack in a width-limited [NavDisplay] with slide transitions
 * and registers an entry for every desktop route.
 */
private class DesktopNavigationContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
    private val strings: Strings,
    private val args: ShellArgs,
) : @Composable () -> Unit {

    /**
     * NavDisplay, its specs and the entry table are all built from fields of this instance, so
     * every call uses the same backStack, tab state, strings and args.
     */
    @Composable
    override fun invoke() {
        // The Box fills the window and pins the capped column to the top centre. clipToBounds on
        // the column keeps a screen that is mid-slide from painting into the side margins outside
        // deskContentMaxWidth.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Each transition spec reads tabSwitched.value only when a transition starts, so an
            // unkeyed remember still sees the current flag. A push slides the new screen in from a
            // full width to the left over 200 ms. Meanwhile the old screen drifts a quarter width
            // to the right, e.g. at 800 px the new one starts at -800 and the old one ends at 200.
            // targetContentZIndex = 1f draws the incoming screen on top. Pops, including
            // predictive back, mirror this in 180 ms with zIndex -1f. The returning screen comes
            // in from a quarter width and stays beneath, while the leaving screen exits a full
            // width to the left.
            NavDisplay(
                backStack = backStack,
                modifier = Modifier.widthIn(max = deskContentMaxWidth).clipToBounds(),
                onBack = remember(backStack) {
                    {
                        // At least one entry always stays, so there is a screen to show, and back
                        // on the root screen does nothing. An empty or one-entry stack is left as
                        // is.
                        if (backStack.size > 1) {
                            // Dropping the top key is what makes NavDisplay run popTransitionSpec
                            // instead of transitionSpec.
                            backStack.removeAt(backStack.lastIndex)
                        }
                    }
                },
                transitionSpec = remember {
                    {
                        // Tab switches replace the content without animation
                        if (tabSwitched.value) {
                            // Both sides use None, so the old tab's content is swapped out in one
                            // frame and nothing slides during a tab change.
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
                    // Every route type that can be pushed onto backStack needs an entry here,
                    // matched by its class. The route instance itself is not passed on, so each
                    // screen gets only the shared state listed in its call.
                    entry<DashboardRoute> {
                        // Dashboard, Stations, Bar and StationFokus also take tabSwitched and
                        // currentTab. These are the screens given a way to change tabs, and the
                        // flag they set decides whether the next transition animates.
                        DashboardContent(backStack, tabSwitched, currentTab)
                    }
                    entry<ReservationsRoute> {
                        ReservationsContent(backStack)
                    }
                    entry<StationReservationsRoute> {
                        StationReservationsContent(backStack)
                    }
                    entry<ReservationEditRoute> {
                        ReservationEditContent(backStack)
                    }
                    entry<ReservationHistoryRoute> {
                        ReservationHistoryContent(backStack)
                    }
                    entry<NotificationsRoute> {
                        NotificationsContent(backStack)
                    }
                    entry<StationsRoute> {
                        StationsContent(backStack, tabSwitched, currentTab)
                    }
                    entry<BarRoute> {
                        BarContent(backStack, tabSwitched, currentTab)
                    }
                    entry<BarStockRoute> {
                        // The bar stock, products, product and categories screens are the only
                        // ones handed strings directly.
                        BarStockContent(strings, backStack)
                    }
                    entry<BarProductsRoute> {
                        BarProductsContent(strings, backStack)
                    }
                    entry<BarProductRoute> {
                        BarProductContent(strings, backStack)
                    }
                    entry<BarCategoriesRoute> {
                        BarCategoriesContent(strings, backStack)
                    }
                    entry<ReportsRoute> {
                        ReportsContent(backStack)
                    }
                    entry<ExpensesRoute> {
                        ExpensesContent(backStack)
                    }
                    entry<BarReportRoute> {
                        BarReportContent(backStack)
                    }
                    entry<StationReportRoute> {
                        StationReportContent(backStack)
                    }
                    entry<ReportHistoryRoute> {
                        ReportHistoryContent(backStack)
                    }
                    entry<ShiftsRoute> {
                        ShiftsContent(backStack)
                    }
                    entry<HelpRoute> {
                        HelpContent(backStack)
                    }
                    entry<ContactRoute> {
                        ContactContent(backStack)
                    }
                    entry<DevicesRoute> {
                        DevicesContent(backStack)
                    }
                    entry<TuyaRoute> {
                        TuyaContent(backStack)
                    }
                    entry<TuyaSetupRoute> {
                        TuyaSetupContent(backStack)
                    }
                    entry<TuyaDevicesRoute> {
                        TuyaDevicesContent(backStack)
                    }
                    entry<SettingsRoute> {
                        // Settings is the only screen that receives the shell args.
                        SettingsContent(args, backStack)
                    }
                    entry<SyncRoute> {
                        SyncContent(backStack)
                    }
                    entry<RejectedOpsRoute> {
                        RejectedOpsContent(backStack)
                    }
                    entry<PaywallRoute> {
                        PaywallContent(backStack)
                    }
                    entry<AutopayCardsRoute> {
                        AutopayCardsContent(backStack)
                    }
                    entry<AddCardRoute> {
                        AddCardContent(backStack)
                    }
                    entry<MyCardsRoute> {
                        MyCardsContent(backStack)
                    }
                    entry<PayMethodRoute> {
                        PayMethodContent(backStack)
                    }
                    entry<PayProcessRoute> {
                        PayProcessContent(backStack)
                    }
                    entry<PaymentHistoryRoute> {
                        PaymentHistoryContent(backStack)
                    }
                    entry<CardPreviewRoute> {
                        CardPreviewContent(backStack)
                    }
                    entry<StationTypesRoute> {
                        StationTypesContent(backStack)
                    }
                    entry<NewStationTypeRoute> {
                        NewStationTypeContent(backStack)
                    }
                    entry<ManualSessionRoute> {
                        ManualSessionContent(backStack)
                    }
                    entry<StationTypeRoute> {
                        StationTypeContent(backStack)
                    }
                    entry<EditStationTypeRoute> {
                        EditStationTypeContent(backStack)
                    }
                    entry<StationFokusRoute> {
                        StationFokusContent(backStack, tabSwitched, currentTab)
                    }
                },
            )
        }
    }
}
