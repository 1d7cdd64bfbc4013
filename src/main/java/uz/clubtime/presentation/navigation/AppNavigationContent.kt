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

    @Composable
    operator fun invoke() {
        // The scaffold padding is applied and then marked as consumed, so inset-aware children
        // below don't add the same system-bar space a second time.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
        ) {
            // The banner is shown only when this device is not the controller. Reading
            // controlState.value here makes the banner appear or disappear as control moves
            // between devices.
            if (!controlState.value.isController) {
                val who = controlState.value.controllerName
                // The remembered lambda stays the same instance across recompositions while this
                // branch is shown. It writes to the shared MutableState rather than to a captured
                // value.
                val onJoinController = remember {
                    { showObserverSheet.value = true }
                }
                ObserverBanner(
                    controllerName = who,
                    onJoin = onJoinController,
                )
            }

            // Switching between bottom tabs cross-fades instead of sliding; forward drill-downs
            // keep the directional slide.
            val entryProvider = entryProvider {
                // onOpen pushes whatever key the dashboard hands over, unchanged.
                entry<DashboardRoute>   { DashboardScreen(onOpenAll = { backStack += ShiftsRoute() }, onOpenNotifications = { backStack += NotificationsRoute }, onOpen = { backStack += it }) }
                entry<ReservationsRoute> { ReservationsScreen(onPick = { id -> backStack += ReservationEditRoute(id) }, onNew = { backStack += StationReservationsRoute() }, onDeleted = { backStack.removeOpt(ReservationEditRoute(it)) }, onOpenAll = { backStack += ReservationHistoryRoute }, onBack = { backStack.pop() }) }
                // The current key is rebuilt from k's own fields, so the swap with the editor
                // route names exactly this entry.
                entry<StationReservationsRoute> { k -> StationReservationsScreen(agentId = k.agentId, agentName = k.agentName, onBack = { backStack.pop() }, onSaved = { id -> backStack.swap(StationReservationsRoute(k.agentId, k.agentName), ReservationEditRoute(id)) }) }
                entry<ReservationEditRoute> { ReservationEditScreen(scheduleId = it.scheduleId, onBack = { backStack.pop() }, onDeleted = { backStack.pop() }) }
                entry<ReservationHistoryRoute>   { ReservationHistoryScreen(onBack = { backStack.pop() }) }
                entry<NotificationsRoute> { NotificationsScreen(onBack = { backStack.pop() }, onOpenReport = { backStack += ShiftsRoute() }) }
                entry<StationsRoute>    {
                    StationsScreen(
                        onPickAgent = { agent -> backStack += StationFokusRoute(agent) },
                        onPickGroup = { group -> backStack += StationFokusRoute(group) },
                        onPickStation = { id -> backStack += StationReservationsRoute(id) },
                        onOpenArchive = { arch -> backStack += ArchiveItem.route(arch)!! },
                        onBack = { backStack.clear(); backStack += DashboardRoute; tabSwitched.value = true; currentTab.value = BottomTab.Dashboard },
                    )
                }
                // Back from the bar tab resets to Dashboard the same way as from stations: a
                // single entry, a cross-fade, and the bottom bar selection updated.
                entry<BarRoute>         { BarScreen(onNewSale = { backStack += BarStockRoute }, onOpenReport = { backStack += BarReportRoute() }, onOpen = { backStack += it }, onBack = { backStack.clear(); backStack += DashboardRoute; tabSwitched.value = true; currentTab.value = BottomTab.Dashboard }, onOpenProducts = { backStack += BarProductsRoute }) }
                entry<BarStockRoute>    { BarStockScreen(strings = strings, onBack = { backStack.pop() }, onAddItem = { backStack += BarProductRoute() }) }
                entry<BarProductsRoute> { BarProductsScreen(strings = strings, onBack = { backStack.pop() }, onAdd = { backStack += BarProductRoute() }, onEdit = { p -> backStack += BarProductRoute(p.id) }) }
                entry<BarProductRoute>  { k -> BarProductScreen(productId = k.productId, strings = strings, onBack = { backStack.pop() }, onDone = { backStack.pop() }, onManageCategories = { backStack += BarCategoriesRoute }) }
                entry<BarCategoriesRoute> { BarCategoriesScreen(strings = strings, onBack = { backStack.pop() }) }
                entry<ReportsRoute>     {
                    ReportsScreen(
                        onPickStation = { type -> backStack += StationReportRoute(type) },
                        onOpenBar = { backStack += BarReportRoute() },
                        onOpenExpenses = { backStack += ExpensesRoute },
                        onOpenSales = { backStack += ShiftsRoute() },
                        onOpenHistory = { kind -> backStack += ReportHistoryRoute(kind) },
                        onBack = { backStack.pop() },
                    )
                }
                entry<ExpensesRoute>    { ExpensesScreen(onBack = { backStack.pop() }, onOpenReport = { backStack += BarReportRoute() }) }
                // The swap names BarReportRoute() with its defaults. Every push of this route
                // shown here also uses the defaults, so the two keys match.
                entry<BarReportRoute>   { BarReportScreen(onBack = { backStack.pop() }, onOpenExpenses = { backStack += ExpensesRoute }, onStash = { goStashed -> backStack.swap(BarReportRoute(), DevicesRoute(goStashed = goStashed)) }) }
                entry<StationReportRoute> { k -> StationReportScreen(initialDeviceType = k.deviceType, onBack = { backStack.pop() }, onOpenDetail = { backStack += ShiftsRoute(categories = deviceTypeCategories(it)) }) }
                entry<ReportHistoryRoute> { ReportHistoryScreen(kind = it.kind, onBack = { backStack.pop() }) }
                // The categories are turned into a set, so any duplicates in the route collapse to
                // one.
                entry<ShiftsRoute>      { k -> ShiftsScreen(initialCategories = k.categories.toSet(), onBack = { backStack.pop() }) }
                entry<HelpRoute>        { HelpScreen(onBack = { backStack.pop() }, onContact = { backStack += ContactRoute }) }
                entry<ContactRoute>     { ContactScreen(onBack = { backStack.pop() }) }
                entry<DevicesRoute>    { k -> DevicesScreen(goStashed = k.goStashed, onBack = { backStack.pop() }, onOpenArchive = { arch -> backStack += ArchiveItem.route(arch)!! }, onOpenReport = { backStack += ShiftsRoute(IconCat.Devices.value) }) }
                entry<TuyaRoute>        { TuyaScreen(onBack = { backStack.pop() }, onAddDevice = { backStack += TuyaSetupRoute }, onOpenDevices = { backStack += TuyaDevicesRoute }) }
                entry<TuyaSetupRoute>   { TuyaSetupScreen(onBack = { backStack.pop() }, onDone = { backStack.pop() }) }
                entry<TuyaDevicesRoute> { TuyaDevicesScreen(onBack = { backStack.pop() }) }
                // Logout from settings always passes true.
                entry<SettingsRoute>    { SettingsScreen(language = language, onLanguageChange = { onLanguageChange(it) }, themeMode = themeMode, onThemeChange = { onThemeChange(it) }, showLogout = showLogout, onLogout = { onLogout(true) }, onBack = { backStack.pop() }, onOpenSync = { backStack += SyncRoute }, onOpenSales = { backStack += ShiftsRoute() }, onOpenDevices = { backStack += DevicesRoute() }, onOpenHelp = { backStack += HelpRoute }, onOpenPaywall = { backStack += PaywallRoute }, onOpenPaymentHistory = { backStack += PaymentHistoryRoute }) }
                entry<SyncRoute>        { SyncScreen(onBack = { backStack.pop() }, onOpenRejected = { backStack += RejectedOpsRoute }) }
                entry<RejectedOpsRoute> { RejectedOpsScreen(onBack = { backStack.pop() }) }
                entry<PaywallRoute>      { PaywallScreen(onBack = { backStack.pop() }, onOpenPayment = { id -> backStack += PayMethodRoute(id) }) }
                entry<AutopayCardsRoute>  { AutopayCardsScreen(onBack = { backStack.pop() }, onAddCard = { backStack += AddCardRoute() }) }
                entry<AddCardRoute>       { k -> AddCardScreen(autopayFlow = k.autopayFlow, onBack = { backStack.pop() }, onDone = { number, autopay -> backStack.swap(AddCardRoute(), MyCardsRoute(number, autopay)) }) }
                entry<MyCardsRoute>      { k -> MyCardsScreen(addedCardNumber = k.addedCardNumber, addedAutopay = k.autopay, onBack = { backStack.pop() }, onAddCard = { backStack += AddCardRoute() }) }
                // The key passed to swap carries both the invoice id and the card token from k, so
                // it names this exact entry.
                entry<PayMethodRoute>    { k -> PayMethodScreen(invoiceId = k.invoiceId, autopayCardToken = k.autopayCardToken, onBack = { backStack.pop() }, onPickSaved = { invoiceId, token -> backStack += PayMethodRoute(invoiceId, token) }, onPickOther = { invoiceId -> backStack += PayProcessRoute(invoiceId) }, onPickInfoCard = { invoiceId -> backStack.swap(PayMethodRoute(k.invoiceId, k.autopayCardToken), AddCardRoute(autopayFlow = true, paySheetInvoiceId = invoiceId)) }) }
                // Both swaps rebuild the current key from k.invoiceId. Finishing payment replaces
                // this screen with BarRoute, and changing the method replaces it with
                // PayMethodRoute for the same invoice.
                entry<PayProcessRoute>   { k -> PayProcessScreen(invoiceId = k.invoiceId, onBack = { backStack.pop() }, onDone = { backStack.swap(PayProcessRoute(k.invoiceId), BarRoute) }, onChangeMethod = { backStack.swap(PayProcessRoute(k.invoiceId), PayMethodRoute(k.invoiceId)) }) }
                entry<PaymentHistoryRoute> { PaymentHistoryScreen(onBack = { backStack.pop() }) }
                entry<StationTypesRoute> { StationTypesScreen(onBack = { backStack.pop() }, onOpenType = { id -> backStack += StationTypeRoute(id) }) }
                entry<NewStationTypeRoute> { NewStationTypeScreen(onBack = { backStack.pop() }, onDone = { backStack.pop() }) }
                // All four launch values are ignored. Launching a session only returns to the
                // previous screen.
                entry<ManualSessionRoute> { k -> ManualSessionScreen(preselectId = k.deviceId, onBack = { backStack.pop() }, onLaunched = { _, _, _, _ -> backStack.pop() }) }
                entry<StationTypeRoute> { k -> StationTypeScreen(deviceId = k.deviceId, onBack = { backStack.pop() }, onOpenSettings = { id -> backStack += EditStationTypeRoute(id) }, onOpenAll = { backStack += ShiftsRoute(categories = deviceTypeCategories(it)) }) }
                // Deleting replaces the editor with the type list, rather than popping back to the
                // detail of the type that was just deleted.
                entry<EditStationTypeRoute> { k -> EditStationTypeScreen(deviceId = k.deviceId, onBack = { backStack.pop() }, onDone = { backStack.pop() }, onDeleted = { backStack.swap(EditStationTypeRoute(k.deviceId), StationTypesRoute) }) }
                // Back from here also returns to a single Dashboard entry as a tab switch rather
                // than popping to the previous screen.
                entry<StationFokusRoute>  { k -> StationFokusScreen(pick = k.pick, onOpenStation = { id -> backStack += StationReservationsRoute(id) }, onBack = { backStack.clear(); backStack += DashboardRoute; tabSwitched.value = true; currentTab.value = BottomTab.Dashboard }) }
            }
            // System back only removes an entry while more than one remains. The last screen is
            // never popped here, so the stack is never emptied by this path.
            NavDisplay(
                backStack = backStack,
                modifier = Modifier,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                transitionSpec = {
                    if (tabSwitched.value) {
                        // This is a one-shot flag. The next forward transition reads it and clears
                        // it, so only that change cross-fades and later pushes slide again. If it
                        // were not cleared, every push after a tab switch would fade.
                        tabSwitched.value = false
                        (fadeIn(animationSpec = tween(190, delayMillis = 90), initialAlpha = 0f) +
                            scaleIn(animationSpec = tween(190, delayMillis = 90), initialScale = 0.96f)) togetherWith
                            // The old screen fades out in 90 ms, which is exactly the delay before
                            // the new screen starts. The two never overlap, and the switch takes
                            // 90 + 190 = 280 ms in total.
                            fadeOut(animationSpec = tween(90), targetAlpha = 0f)
                    } else {
                        // The incoming screen slides in from the right and paints above the
                        // outgoing one, which drifts a quarter of the width to the left.
                        (slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { it } togetherWith
                            slideOutHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { -it / 4 }).apply {
                                // A z-index of 1 draws the incoming screen above the outgoing one.
                                // Without it, the outgoing screen drifting left could paint over
                                // the slide-in.
                                targetContentZIndex = 1f
                            }
                    }
                },
                // Going back: the revealed screen slides in from the left and stays below the
                // outgoing one, which slides off to the right.
                popTransitionSpec = {
                    (slideInHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                            slideOutHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }).apply {
                        // A z-index of -1 keeps the revealed screen underneath, so the outgoing
                        // screen covers it while it slides off to the right.
                        targetContentZIndex = -1f
                    }
                },
                // Same motion as the pop for the predictive back gesture.
                predictivePopTransitionSpec = {
                    (slideInHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                            slideOutHorizontally(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }).apply {
                        // This keeps the same -1 layering as the pop, so a cancelled or finished
                        // gesture looks the same as a normal back.
                        targetContentZIndex = -1f
                    }
                },
                entryProvider = entryProvider,
            )
        }
    }
}
