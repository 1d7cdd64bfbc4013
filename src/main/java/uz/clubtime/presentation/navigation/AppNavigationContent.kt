/*
 * Lays out the main screen area inside the scaffold padding: a banner shown only while this device
 * is not the controller, then a NavDisplay that renders the top key of the shared back stack.
 * Route keys are mapped to screens by an entry provider, where most entries build a helper from
 * the back stack and invoke it with the key. The tabSwitched flag is shared with the tab-owning
 * entries, and the forward transition reads it once and clears it to choose between a cross-fade
 * and a slide. Back handling pops keys only while more than one remains.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.data.sync.ControlState
import uz.clubtime.presentation.components.ObserverBanner

/**
 * Scaffold content of [AppNavigation]: the observer banner for devices that are not the
 * controller, and the [NavDisplay] holding the entry of every screen.
 */
internal class AppNavigationContent(
    private val innerPadding: PaddingValues,
    private val backStack: SnapshotStateList<NavKey>,
    private val controlState: State<ControlState>,
    private val showObserverSheet: MutableState<Boolean>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
    private val strings: Strings,
    private val language: AppLanguage,
    private val themeMode: ThemeMode,
    private val onLanguageChange: (AppLanguage) -> Unit,
    private val onThemeChange: (ThemeMode) -> Unit,
    private val showLogout: Boolean,
    private val onLogout: (Boolean) -> Unit,
) {

    /**
     * As an operator invoke, the holder is called like a composable function. Because it reads
     * controlState.value, the banner's presence and controller name recompose whenever the control
     * state changes.
     */
    @Composable
    operator fun invoke() {
        // The scaffold's inner padding is applied here, and consumeWindowInsets marks those insets
        // as used so inset-aware children below do not pad for them a second time.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // Controller devices get only the NavDisplay; every other device gets the banner above
            // it.
            if (!controlState.value.isController) {
                // The lambda is remembered so ObserverBanner receives the same instance across
                // recompositions. It only sets showObserverSheet to true, and showing the sheet is
                // left to whatever observes that state.
                val onJoinController = remember {
                    { showObserverSheet.value = true }
                }
                ObserverBanner(
                    controllerName = controlState.value.controllerName,
                    onJoin = onJoinController,
                )
            }

            // Switching between bottom tabs cross-fades instead of sliding; forward drill-downs
            // keep the directional slide.
            val entryProvider = entryProvider {
                // entry<T> registers content for keys of type T, and the key instance it is passed
                // to the helper's invoke so the screen can read that route's values.
                entry<DashboardRoute> { DashboardRouteContent(backStack, tabSwitched, currentTab)(it) }
                entry<ReservationsRoute> { ReservationsEntry(backStack)(it) }
                entry<StationReservationsRoute> { StationReservationsEntry(backStack)(it) }
                // Unlike the lines around them, these calls are not wrapped in entry<T>, so any
                // entries they add come from their own code.
                ReservationEditEntry(backStack)
                ReservationHistoryEntry(backStack)
                NotificationsEntry(backStack)
                StationsEntry(backStack, tabSwitched, currentTab)
                entry<BarRoute> { BarRouteEntryContent(backStack, tabSwitched, currentTab)(it) }
                entry<BarStockRoute> { BarStockEntryContent(strings, backStack)(it) }
                entry<BarProductsRoute> { BarProductsRouteContent(strings, backStack)(it) }
                entry<BarProductRoute> { BarProductRouteEntry(strings, backStack)(it) }
                entry<BarCategoriesRoute> { BarCategoriesRouteEntry(strings, backStack)(it) }
                entry<ReportsRoute> { ReportsRouteEntry(backStack)(it) }
                entry<ExpensesRoute> { ExpensesRouteEntry(backStack)(it) }
                entry<BarReportRoute> { BarReportRouteEntry(backStack)(it) }
                entry<StationReportRoute> { StationReportRouteEntry(backStack)(it) }
                entry<ReportHistoryRoute> { ReportHistoryEntry(backStack)(it) }
                entry<ShiftsRoute> { ShiftsEntry(backStack)(it) }
                entry<HelpRoute> { HelpEntry(backStack)(it) }
                entry<ContactRoute> { ContactRouteContent(backStack)(it) }
                entry<DevicesRoute> { DevicesRouteContent(backStack)(it) }
                entry<TuyaRoute> { TuyaRouteContent(backStack)(it) }
                entry<TuyaSetupRoute> { TuyaSetupEntry(backStack)(it) }
                entry<TuyaDevicesRoute> { TuyaDevicesEntry(backStack)(it) }
                // This entry ignores the key and passes the language, theme and logout values and
                // callbacks that were given to this class.
                entry<SettingsRoute> { SettingsRouteEntry(language, themeMode, onLanguageChange, onThemeChange, showLogout, onLogout, backStack) }
                entry<SyncRoute> { SyncRouteContent(backStack)(it) }
                entry<RejectedOpsRoute> { RejectedOpsRouteContent(backStack)(it) }
                entry<PaywallRoute> { PaywallRouteContent(backStack)(it) }
                entry<AutopayCardsRoute> { AutopayCardsEntry(backStack)(it) }
                entry<AddCardRoute> { AddCardEntry(backStack)(it) }
                entry<MyCardsRoute> { MyCardsEntry(backStack)(it) }
                entry<PayMethodRoute> { PayMethodEntry(backStack)(it) }
                // From here on, entries pass the key first and the back stack second in a single
                // call, instead of constructing a helper and then invoking it.
                entry<PayProcessRoute> { PayProcessEntry(it, backStack) }
                entry<PaymentHistoryRoute> { PaymentHistoryEntry(it, backStack) }
                entry<StationTypesRoute> { StationTypesEntry(it, backStack) }
                entry<NewStationTypeRoute> { NewStationTypeEntry(it, backStack) }
                entry<ManualSessionRoute> { ManualSessionEntry(it, backStack) }
                entry<StationTypeRoute> { StationTypeEntry(it, backStack) }
                entry<EditStationTypeRoute> { EditStationTypeEntry(it, backStack) }
                StationFokusEntry(backStack, tabSwitched, currentTab)
            }
            // onBack never removes the last key, so when only one key is left a back event leaves
            // the stack unchanged.
            NavDisplay(
                backStack = backStack,
                modifier = Modifier,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                transitionSpec = {
                    if (tabSwitched.value) {
                        // The flag is cleared inside the spec, so it affects only one transition:
                        // a tab change cross-fades and the next push slides again. Because the
                        // incoming animation is delayed by 90 ms, the outgoing screen fades out
                        // over 0–90 ms and the incoming screen fades in and scales from 0.96 to 1
                        // over 90–280 ms, so the two never show at once.
                        tabSwitched.value = false
                        (fadeIn(animationSpec = tween(190, delayMillis = 90), initialAlpha = 0f) +
                            scaleIn(animationSpec = tween(190, delayMillis = 90), initialScale = 0.96f)) togetherWith
                            fadeOut(animationSpec = tween(90), targetAlpha = 0f)
                    } else {
                        // The incoming screen slides in from the right and paints above the
                        // outgoing one, which drifts a quarter of the width to the left.
                        (slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { it } togetherWith
                            slideOutHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { -it / 4 }).apply {
                                // A z-index of 1f draws the incoming screen on top. On a container
                                // 1080 px wide, it starts at x = 1080 while the outgoing screen
                                // ends at -1080 / 4 = -270.
                                targetContentZIndex = 1f
                            }
                    }
                },
                // Going back: the revealed screen slides in from the left and stays below the
                // outgoing one, which slides off to the right.
                popTransitionSpec = {
                    (slideInHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                            slideOutHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }).apply {
                        // A z-index of -1f keeps the revealed screen underneath. On 1080 px it
                        // moves from -270 to 0 in 300 ms while the leaving screen moves from 0 to
                        // 1080.
                        targetContentZIndex = -1f
                    }
                },
                // Same motion as the pop for the predictive back gesture.
                predictivePopTransitionSpec = {
                    (slideInHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                            slideOutHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }).apply {
                        // This keeps the same negative z-index as popTransitionSpec, so a
                        // completed gesture ends with the same layering as a normal back.
                        targetContentZIndex = -1f
                    }
                },
                entryProvider = entryProvider,
            )
        }
    }
}
