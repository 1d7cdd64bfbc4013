/*
 * Hosts the desktop shell: one back stack per BottomTab, a side rail that switches between them,
 * and overlays drawn on top (subscription dialog, take-over dialog, observer sheet, PIN lock
 * screen). Launch system properties, AWT key dispatch, deep-link flows and the rail all change the
 * same tabStacks map and currentTab state, so a route pushed from any of them lands in the same
 * stacks that DesktopNavigationContent shows. Pointer activity is stamped into StockLock, and a
 * polling loop reads it to lock the app after the configured idle minutes. The private helpers
 * further down wrap reads and writes of the same kinds of state and drive tab stepping, control
 * claims and station type submission.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.ControlState
import uz.clubtime.domain.model.StationType
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.components.LocalFullScreenOverlayCount
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.AppSnackbarHost
import uz.clubtime.presentation.components.ClockGuardHost
import uz.clubtime.presentation.components.ControlClaimHost
import uz.clubtime.presentation.components.ObserverBanner
import uz.clubtime.presentation.components.ObserverSheet
import uz.clubtime.presentation.components.AppPinLockScreen
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.components.SnackbarKind
import uz.clubtime.presentation.components.TakeControlDialog
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.feature.settings.tuya.PlugErrorHost
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesState
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.CardPreviewRoute
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.PayMethodRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.ReportHistoryRoute
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.ReservationHistoryRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaRoute
import uz.clubtime.presentation.navigation.TuyaSetupRoute
import uz.clubtime.presentation.navigation.claimControl

/**
 * Appends route unless it already sits on top, so a repeated deep link or tap does not stack the
 * same screen twice; a matching route lower in the stack is still added again. The comparison uses
 * the route's equals.
 */
internal fun MutableList<NavKey>.push(route: NavKey) {
    if (lastOrNull() != route) this += route
}

@Composable
fun DesktopNavigation(args: ShellArgs) {
    val s = LocalStrings.current
    // Each tab keeps its own snapshot list seeded with the tab's root route, so every stack
    // survives while another tab is shown. Size 1 means the tab is at its root, which the Escape
    // key, rail reselect and tab stepping all test.
    val tabStacks = remember {
        BottomTab.entries.associateWith { tab -> mutableStateListOf<NavKey>(tab.route) }
    }
    // Matches the clubtime.startTab property against enum names ignoring case, so "bar" selects
    // BAR; a missing or unknown name falls back to STATIONS. The preload block below may still
    // override this choice.
    val initialTab = remember {
        System.getProperty("clubtime.startTab")?.let { name ->
            BottomTab.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
        } ?: BottomTab.STATIONS
    }
    val currentTabState = remember { mutableStateOf(initialTab) }
    var currentTab by currentTabState
    val gateBarStack = tabStacks.getValue(BottomTab.BAR)
    // Clears StockLock.unlocked as soon as no stock, product or category screen remains in the bar
    // stack, so leaving those screens locks them again. snapshotFlow emits its first value at
    // once, so a bar stack without such screens also clears the flag at launch; after that it
    // emits only when the answer changes.
    LaunchedEffect(Unit) {
        snapshotFlow {
            gateBarStack.any {
                it is BarStockRoute || it is BarProductsRoute ||
                    it is BarCategoriesRoute || it is BarProductRoute
            }
        }.collect { inStock -> if (!inStock) StockLock.unlocked = false }
    }

    // The "clubtime.startRoute" property preloads the tab stacks with a screen at launch.
    remember {
        // Prefix forms carry a value after "=" and are matched case-sensitively; exact names go
        // through the when below after upper-casing, where a prefix form matches no branch. If
        // several tabs end up preloaded, the first in enum order becomes the start tab.
        val startRoute = System.getProperty("clubtime.startRoute")
        if (startRoute != null && startRoute.startsWith("MANUAL=")) {
            tabStacks.getValue(BottomTab.STATIONS).add(
                ManualSessionRoute(startRoute.removePrefix("MANUAL="))
            )
        }
        if (startRoute != null && startRoute.startsWith("TYPE=")) {
            tabStacks.getValue(BottomTab.STATIONS).add(
                StationTypeRoute(startRoute.removePrefix("TYPE="))
            )
        }
        if (startRoute != null && startRoute.startsWith("SELECT=")) {
            // SELECT= only passes the station on through another system property; no stack grows,
            // so this form alone leaves the start tab as chosen above.
            System.setProperty("clubtime.selectStation", startRoute.removePrefix("SELECT="))
        }
        if (startRoute != null && startRoute.startsWith("RESERVATIONEDIT=")) {
            val scopeAndGid = startRoute.removePrefix("RESERVATIONEDIT=")
            val dashboardStack = tabStacks.getValue(BottomTab.DASHBOARD)
            dashboardStack.add(ReservationsRoute())
            // The edit screen sits above the reservations list, so Escape from it lands on the
            // list rather than the dashboard root.
            dashboardStack.add(
                if (scopeAndGid.startsWith("id=")) {
                    ReservationEditRoute(
                        seriesId = scopeAndGid.removePrefix("id="),
                    )
                } else {
                    // Without an "id=" prefix the value splits at the first colon: "club:42" gives
                    // scope "club" and gid 42, ":42" gives a null scope, "club" gives a null gid,
                    // and a non-numeric gid also becomes null.
                    val scope = scopeAndGid.substringBefore(':').takeIf { it.isNotBlank() }
                    val gid = scopeAndGid.substringAfter(':', "").toLongOrNull()
                    ReservationEditRoute(seedActivation = scope, replayGid = gid)
                },
            )
        }

        // Upper-casing lets "stock" match STOCK; each branch adds one or two routes above a tab's
        // root. A null startRoute matches no branch and falls into else.
        when (startRoute?.uppercase()) {
            "PAYWALL", "PAYWALLDEMO" ->
                tabStacks.getValue(BottomTab.SETTINGS).add(PaywallRoute())
            "AUTOPAYCARDSDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(AutopayCardsRoute(planCode = "standart"))
            "AUTOPAYMANAGEDEMO", "PAYWALLONCEDEMO" ->
                tabStacks.getValue(BottomTab.SETTINGS).add(PaywallRoute())
            "TYPES" -> tabStacks.getValue(BottomTab.STATIONS).add(StationTypesRoute)
            "STATIONREPORT" -> tabStacks.getValue(BottomTab.REPORTS).add(StationReportRoute)
            "RESERVATIONHISTORY" -> tabStacks.getValue(BottomTab.REPORTS).add(ReservationHistoryRoute)
            "EXPENSES" -> tabStacks.getValue(BottomTab.REPORTS).add(ExpensesRoute)
            "NEWTYPE" -> tabStacks.getValue(BottomTab.STATIONS).add(NewStationTypeRoute)
            "STOCKLOW" -> tabStacks.getValue(BottomTab.BAR).add(BarStockRoute(sort = "LOW"))
            "SHIFTS" -> tabStacks.getValue(BottomTab.REPORTS).add(ShiftsRoute)
            "STOCK" -> tabStacks.getValue(BottomTab.BAR).add(BarStockRoute())
            "BARREPORT" -> tabStacks.getValue(BottomTab.REPORTS).add(BarReportRoute)
            "CARDPREVIEW" -> tabStacks.getValue(BottomTab.STATIONS).add(CardPreviewRoute)
            "RESERVATIONEDIT" -> {
                val dashboardStack = tabStacks.getValue(BottomTab.DASHBOARD)
                dashboardStack.add(ReservationsRoute())
                dashboardStack.add(ReservationEditRoute())
            }
            "RESERVATIONS" -> tabStacks.getValue(BottomTab.DASHBOARD).add(ReservationsRoute())
            "HISTORY" -> tabStacks.getValue(BottomTab.REPORTS).add(ReportHistoryRoute)
            "HISTORYBAR" -> {
                System.setProperty("clubtime.historyTab", "BAR")
                tabStacks.getValue(BottomTab.REPORTS).add(ReportHistoryRoute)
            }
            "PAYMETHODDEMO" ->
                tabStacks.getValue(BottomTab.SETTINGS).add(PayMethodRoute(
                    "standart", null, 0L,
                    150_000L,
                ))
            "CARDOTPDEMO" ->
                tabStacks.getValue(BottomTab.SETTINGS).add(AddCardRoute)
            "MYCARDSDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(MyCardsRoute)
            "PAYHISTORYDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(PaymentHistoryRoute)
            "ADDCARDDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(AddCardRoute)
            "PRODUCTS" -> tabStacks.getValue(BottomTab.BAR).add(BarProductsRoute)
            "CATEGORIES" -> tabStacks.getValue(BottomTab.BAR).add(BarCategoriesRoute)
            "TUYA" -> tabStacks.getValue(BottomTab.SETTINGS).add(TuyaRoute)
            "TUYADEVICES" -> {
                val settingsStack = tabStacks.getValue(BottomTab.SETTINGS)
                settingsStack.add(TuyaRoute)
                settingsStack.add(TuyaDevicesRoute)
            }
            else -> {
                // Any other value starting with TUYASETUP, in any case, opens the setup wizard
                // above the Tuya root; the step is the text after "=": "TUYASETUP=2" gives 2,
                // while "TUYASETUP" or "TUYASETUP=x" gives 0.
                if (startRoute != null && startRoute.uppercase().startsWith("TUYASETUP")) {
                    val step = startRoute.substringAfter("=", "0").toIntOrNull() ?: 0
                    val settingsStack = tabStacks.getValue(BottomTab.SETTINGS)
                    settingsStack.add(TuyaRoute)
                    settingsStack.add(TuyaSetupRoute(step))
                } else null
            }
        }
        // A preloaded screen is shown at once: its tab becomes the start tab.
        BottomTab.entries.firstOrNull { tabStacks.getValue(it).size > 1 }?.let { currentTab = it }
    }

    // Read during composition, so a change of currentTab recomposes with the other tab's list.
    val backStack = tabStacks.getValue(currentTab)
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarController = rememberSnackbarController(snackbarHostState)
    PlugErrorHost(snackbarController)

    // True from a tab change until the effect keyed on currentTab runs after the new tab is
    // composed; DesktopNavigationContent receives this holder.
    val tabSwitched = remember { mutableStateOf(false) }

    // Switching to another tab marks the switch until the new tab has been composed.
    fun goTab(tab: BottomTab) {
        // The flag is raised here but falls only when currentTab actually changes, since that is
        // what restarts the effect below.
        tabSwitched.value = true
        currentTab = tab
    }

    LaunchedEffect(currentTab) { tabSwitched.value = false }

    // A manager never sees Reports: it is dropped from visibleTabs, and if it is current when this
    // effect first runs or the role turns to manager, the view moves to Stations.
    val manager = ClubRole.isManager()
    LaunchedEffect(manager) {
        if (manager && currentTab == BottomTab.REPORTS) currentTab = BottomTab.STATIONS
    }
    // filterNot builds a new list on each recomposition, but effect keys compare with equals, so
    // the key dispatcher is registered again only when the list's contents change.
    val visibleTabs = BottomTab.entries.filterNot { manager && it == BottomTab.REPORTS }

    // Shared through LocalFullScreenOverlayCount; a value above zero suspends the shortcuts below,
    // and each change clears focus.
    val overlayCount = remember { mutableStateOf(0) }
    // Ctrl+Tab / Ctrl+Shift+Tab cycle the visible tabs and Escape steps back, unless a full-screen overlay is open.
    // Keyed on the visible tabs, so a role change registers a dispatcher that cycles the new list.
    DisposableEffect(visibleTabs) {
        // Registered on the AWT KeyboardFocusManager, so it sees key presses before Compose does;
        // returning true stops AWT from dispatching the event further, false lets it through. Only
        // KEY_PRESSED is handled, so the release of a handled key still passes on.
        val dispatcher = KeyEventDispatcher { e ->
            if (e.id != KeyEvent.KEY_PRESSED || overlayCount.value > 0) return@KeyEventDispatcher false
            when {
                e.isControlDown && e.keyCode == KeyEvent.VK_TAB && visibleTabs.isNotEmpty() -> {
                    // indexOf gives -1 for a hidden current tab, which counts as the first tab.
                    // Stepping by size - 1 modulo size moves one back with wrap: with 5 tabs at
                    // index 0, (0 + 4) % 5 = 4 selects the last tab.
                    val index = visibleTabs.indexOf(currentTab).coerceAtLeast(0)
                    val step = if (e.isShiftDown) visibleTabs.size - 1 else 1
                    goTab(visibleTabs[(index + step) % visibleTabs.size])
                    true
                }
                e.keyCode == KeyEvent.VK_ESCAPE -> {
                    val stack = tabStacks.getValue(currentTab)
                    // At a tab's root Escape is not consumed, so other handlers still receive it.
                    if (stack.size > 1) {
                        stack.removeAt(stack.lastIndex)
                        true
                    } else false
                }
                else -> false
            }
        }
        // The dispatcher reads currentTab and tabStacks when a key arrives, so their changes need
        // no new registration; onDispose removes it when the shell leaves composition or the
        // visible tabs change.
        val keyboardFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        keyboardFocus.addKeyEventDispatcher(dispatcher)
        onDispose { keyboardFocus.removeKeyEventDispatcher(dispatcher) }
    }

    val focusMgr = LocalFocusManager.current
    // Opening or closing an overlay drops the keyboard focus.
    LaunchedEffect(Unit) {
        // snapshotFlow emits the current count at once, so focus is also cleared once at launch,
        // then on each change of the count.
        snapshotFlow { overlayCount.value }.collect { focusMgr.clearFocus() }
    }

    val deepLinkBus = koinInject<DeepLinkBus>()
    val openStationId = deepLinkBus.openStation.collectAsState().value
    // Restarts only when the emitted id differs from the last one; the bus is told the link was
    // handled only after the station screen has been pushed.
    LaunchedEffect(openStationId) {
        val id = openStationId ?: return@LaunchedEffect
        currentTab = BottomTab.STATIONS
        tabStacks.getValue(BottomTab.STATIONS).push(StationFokusRoute(id))
        deepLinkBus.consume()
    }
    val openRentals = deepLinkBus.openRentalCatalog.collectAsState().value
    // Pops the bar stack to its root, which also lets the stock watcher above clear
    // StockLock.unlocked, then shows Bar. Nothing is consumed here, so the effect reruns only when
    // the flag value changes.
    LaunchedEffect(openRentals) {
        if (!openRentals) return@LaunchedEffect
        val barStack = tabStacks.getValue(BottomTab.BAR)
        while (barStack.size > 1) barStack.removeAt(barStack.lastIndex)
        currentTab = BottomTab.BAR
    }
    val paywallPromo = deepLinkBus.openPaywall.collectAsState().value
    LaunchedEffect(paywallPromo) {
        val promo = paywallPromo ?: return@LaunchedEffect
        currentTab = BottomTab.SETTINGS
        val stack = tabStacks.getValue(BottomTab.SETTINGS)
        // A paywall already on top is kept even if its promo differs; a blank promo is passed on
        // as null.
        if (stack.lastOrNull() !is PaywallRoute) {
            stack.push(PaywallRoute(promo.ifBlank { null }))
        }
        deepLinkBus.consumePaywall()
    }

    val control = koinInject<ControlManager>()
    val controlState by control.state.collectAsState()
    var takeControlStatus by remember { mutableStateOf<ControlStatusDto?>(null) }
    var askTakeControl by remember { mutableStateOf(false) }
    // Opens the sheet at launch only for the exact, case-sensitive value OBSERVER; upper-cased it
    // matches no branch of the preload when, so no stack changes.
    var showObserverSheet by remember {
        mutableStateOf(System.getProperty("clubtime.startRoute") == "OBSERVER")
    }
    val controlScope = rememberCoroutineScope()

    val syncStatus = koinInject<SyncStatus>()
    var showSubBlocked by remember { mutableStateOf(false) }
    // Each emission, repeated ones included, reopens the dialog; the collector runs for as long as
    // this composable stays composed.
    LaunchedEffect(Unit) { syncStatus.subBlocked.collect { showSubBlocked = true } }
    if (showSubBlocked) {
        AlertDialog(
            onDismissRequest = { showSubBlocked = false },
            confirmButton = {
                TextButton(onClick = { showSubBlocked = false }) {
                    Text(s.ok)
                }
            },
            title = { Text(s.subBlockedTitle) },
            text = { Text(s.subBlockedBody) },
        )
    }
    LaunchedEffect(Unit) {
        // Each blocked signal from the control manager opens the observer sheet, from which the
        // user can ask to take control.
        control.blocked.collect { showObserverSheet = true }
    }
    if (askTakeControl) {
        TakeControlDialog(
            takeControlStatus,
            onTake = {
                askTakeControl = false
                controlScope.launch {
                    // A message returned by take() is shown as an error snackbar; null shows
                    // nothing.
                    control.take()?.let { message ->
                        snackbarController.show(message, SnackbarKind.ERROR)
                    }
                }
            },
            onDismiss = { askTakeControl = false },
        )
    }
    ControlClaimHost()
    ClockGuardHost()
    Box(
        modifier = Modifier.fillMaxSize()
            .background(AppTheme.colors.bg)
            // Every pointer event counts as activity for the auto-lock timer.
            .pointerInput(Unit) {
                // The Initial pass sees each event before any child and consumes nothing, so
                // buttons and lists still receive it. Only pointer input counts here; keyboard use
                // does not refresh lastActivityMs in this code.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        StockLock.lastActivityMs = System.currentTimeMillis()
                    }
                }
            },
    ) {
        val rippleRing = AppTheme.colors.accent
        val rippleTint = AppTheme.colors.text
        val deskIndication = remember(rippleRing, rippleTint) { DeskIndication(rippleRing, rippleTint) }
        val baseDensity = LocalDensity.current
        // Keeps the pixel density and raises only fontScale by 18%, so sp text grows while dp
        // sizes stay: at fontScale 1.0, 14.sp text draws as large as 16.52.sp would.
        val desktopScaledDensity = remember(baseDensity) {
            Density(
                density = baseDensity.density,
                fontScale = baseDensity.fontScale * 1.18f,
            )
        }
        // Everything inside sees the scaled density, the shared snackbar controller, the overlay
        // counter and the desk indication; the snackbar host, observer sheet and lock screen sit
        // outside this block.
        CompositionLocalProvider(
            LocalSnackbarController provides snackbarController,
            LocalFullScreenOverlayCount provides overlayCount,
            LocalIndication provides deskIndication,
            LocalDensity provides desktopScaledDensity,
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SideRail(
                    current = currentTab,
                    onSelect = { tab -> if (tab == currentTab) {
                        val st = tabStacks.getValue(tab)
                        while (st.size > 1) st.removeAt(st.lastIndex)
                    } else {
                        goTab(tab)
                    } },
                )
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(AppTheme.colors.hairline1))
                Column(modifier = Modifier.weight(1f)) {
                    TopStatusBar()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(AppTheme.colors.hairline1),
                    )
                    if (!controlState.isController) {
                        ObserverBanner(
                            controlState.controllerName,
                            { showObserverSheet = true },
                        )
                    }
                    CompositionLocalProvider(LocalDensity provides desktopScaledDensity) {
                        // It receives the MutableState holders rather than their values, so it can
                        // read and change the tab itself; its result is invoked at once with ().
                        DesktopNavigationContent(
                            backStack = backStack,
                            tabSwitched = tabSwitched,
                            currentTab = currentTabState,
                            strings = s,
                            args = args,
                        )()
                    }
                }
            }
        }
        // Placed after the content in the same Box, so snackbars draw above it at the top centre;
        // being outside the density provider, it keeps the unscaled font size.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) { AppSnackbarHost(snackbarHostState) }
    }

    // Composed after the main Box, so the sheet covers the whole shell; it repeats the 1.18 font
    // scaling because the provider above does not reach here.
    if (showObserverSheet) {
        val sheetBaseDensity = LocalDensity.current
        val sheetDensity = remember(sheetBaseDensity) {
            Density(
                density = sheetBaseDensity.density,
                fontScale = sheetBaseDensity.fontScale * 1.18f,
            )
        }
        CompositionLocalProvider(LocalDensity provides sheetDensity) {
            ObserverSheet(
                ownerName = controlState.controllerName,
                onTakeControl = {
                    showObserverSheet = false
                    // Fetch the current controller first, then ask for confirmation.
                    controlScope.launch {
                        // The dialog opens only after fetchStatus returns, so it shows the
                        // controller status read at that moment.
                        takeControlStatus = control.fetchStatus()
                        askTakeControl = true
                    }
                },
                onDismiss = { showObserverSheet = false },
                staleSelf = controlState.staleSelf,
            )
        }
    }

    val lockPrefs = koinInject<AppPreferences>()

    // Local functions take precedence over top-level ones, so the appPinConfigured calls below
    // resolve to this version, which checks only the stored hash.
    fun appPinConfigured(prefs: AppPreferences): Boolean = !prefs.appPinHash.isNullOrBlank()

    // On launch the app stays locked unless the last activity lies within the auto-lock window.
    val appLocked = remember {
        mutableStateOf(
            if (appPinConfigured(lockPrefs) && !StockLock.appUnlocked) {
                val minutes = lockPrefs.autoLockMinutes
                val last = lockPrefs.lastActiveMs
                // A lock is needed when auto-lock is 0 or less, nothing was saved yet, or the
                // saved time is at least the window old: with 5 minutes and activity 2 minutes
                // ago, 120 000 < 300 000, so the app opens unlocked and appUnlocked records that
                // for the process.
                val needs = minutes <= 0 || last == 0L || System.currentTimeMillis() - last >= minutes * 60_000L
                if (!needs) StockLock.appUnlocked = true
                needs
            } else false,
        )
    }
    // Polls every 3 s, so with a 10-minute window the lock falls between 600 and about 603 seconds
    // after the last pointer event. A window of 0 or less never locks here, only at launch.
    LaunchedEffect(Unit) {
        // Starting the idle clock now keeps a zero or old lastActivityMs from locking the app on
        // the first tick.
        StockLock.lastActivityMs = System.currentTimeMillis()
        while (true) {
            delay(3_000)
            val minutes = lockPrefs.autoLockMinutes
            if (!appLocked.value && minutes > 0 && appPinConfigured(lockPrefs) &&
                System.currentTimeMillis() - StockLock.lastActivityMs >= minutes * 60_000L
            ) {
                // Both the app unlock and the stock unlock are dropped, so each has to be granted
                // again after the lock.
                StockLock.appUnlocked = false; StockLock.unlocked = false
                appLocked.value = true
            }
            // Saves the activity time only while unlocked, so the launch check measures idle time
            // from the last activity before any lock.
            if (StockLock.lastActivityMs > 0L && !appLocked.value) lockPrefs.lastActiveMs = StockLock.lastActivityMs
        }
    }
    // Composed last, so the lock screen covers the shell and all overlays above; the shell beneath
    // stays composed and keeps its state.
    if (appLocked.value) {
        CompositionLocalProvider(
            LocalDensity provides run {
                val base = LocalDensity.current
                remember(base) {
                    Density(
                        density = base.density,
                        fontScale = base.fontScale * 1.18f,
                    )
                }
            },
        ) {
            AppPinLockScreen(
                onUnlocked = { appLocked.value = false },
            )
        }
    }
}

// Full-screen wrapper that paints the themed background and shows the content as a desk page.
@Composable internal fun OpaquePage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        DeskPage { content() }
    }
}

// Full-screen wrapper that paints the themed background and draws the content on top.
@Composable internal fun Opaque(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppTheme.colors.bg)) { content() }
}

private fun readTab(currentTab: MutableState<BottomTab>) = currentTab.value

private fun writeTab(currentTab: MutableState<BottomTab>, v: BottomTab) {
    currentTab.value = v
}

private fun readTabSwitched(tabSwitched: MutableState<Boolean>) = tabSwitched.value

private fun writeTabSwitched(tabSwitched: MutableState<Boolean>, v: Boolean) {
    tabSwitched.value = v
}

/**
 * Raises the flag together with the tab change; it stays up until something resets it, which in
 * DesktopNavigation is the effect keyed on the tab.
 */
internal fun goTab(tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>, tab: BottomTab) {
    writeTabSwitched(tabSwitched, true)
    writeTab(currentTab, tab)
}

@Composable
private fun TabStepEffect(
    overlayCount: MutableState<Int>,
    tabStacks: Map<BottomTab, SnapshotStateList<NavKey>>,
    stepTabs: List<BottomTab>,
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
) {
    DisposableEffect(Unit) {
        // Returns false, leaving the key to others, while an overlay is open, while the stations
        // panel is open, or when the current tab is above its root.
        DesktopKeys.setTabStepHandler { delta ->
            if (overlayCount.value != 0) return@setTabStepHandler false
            if (DesktopKeys.stationsPanelOpen) return@setTabStepHandler false
            val root = tabStacks.getValue(readTab(currentTab)).size == 1
            if (!root) return@setTabStepHandler false
            val i = stepTabs.indexOf(readTab(currentTab)).coerceAtLeast(0)
            // This clamps instead of wrapping: with 4 tabs at index 3, a delta of +1 stays at 3,
            // switches nothing, yet still returns true so the key is consumed. A current tab
            // missing from stepTabs counts as index 0.
            val n = (i + delta).coerceIn(0, stepTabs.lastIndex)
            if (n != i) {
                goTab(tabSwitched, currentTab, stepTabs[n])
            }
            true
        }
        // Leaving composition clears the add-client handler on DesktopKeys as well as the tab step
        // handler, although only the latter is set here.
        onDispose {
            DesktopKeys.setTabStepHandler(null)
            DesktopKeys.setAddClientHandler(null)
        }
    }
}

private fun readOpenStationId(openStationId: State<String?>) = openStationId.value

private fun readOpenRentals(openRentals: State<Boolean>) = openRentals.value

private fun readPaywallPromo(paywallPromo: State<String?>) = paywallPromo.value

private fun readControlState(controlState: State<ControlState>) = controlState.value

private fun readTakeControlStatus(takeControlStatus: MutableState<ControlStatusDto?>) =
    takeControlStatus.value

private fun writeTakeControlStatus(takeControlStatus: MutableState<ControlStatusDto?>, v: ControlStatusDto?) {
    takeControlStatus.value = v
}

private fun readAskTakeControl(askTakeControl: MutableState<Boolean>) = askTakeControl.value

private fun writeAskTakeControl(askTakeControl: MutableState<Boolean>, v: Boolean) {
    askTakeControl.value = v
}

private fun readShowObserverSheet(showObserverSheet: MutableState<Boolean>) =
    showObserverSheet.value

private fun writeShowObserverSheet(showObserverSheet: MutableState<Boolean>, v: Boolean) {
    showObserverSheet.value = v
}

private fun readShowSubBlocked(showSubBlocked: MutableState<Boolean>) = showSubBlocked.value

private fun writeShowSubBlocked(showSubBlocked: MutableState<Boolean>, v: Boolean) {
    showSubBlocked.value = v
}

private fun acceptTakeControl(
    controlScope: CoroutineScope,
    askTakeControl: MutableState<Boolean>,
    control: ControlManager,
    snackbarController: SnackbarController,
) {
    // The dialog flag drops before the coroutine starts, so the dialog closes at once while
    // claimControl runs.
    writeAskTakeControl(askTakeControl, false)
    controlScope.launch {
        claimControl(control, snackbarController)
    }
}

// PIN задан? (в демо — всегда)
private fun appPinConfigured(lockPrefs: AppPreferences) =
    StockLock.demoAppPin != null || lockPrefs.appPinHash.isNotBlank()

private fun readAppLocked(appLocked: MutableState<Boolean>) = appLocked.value

private fun writeAppLocked(appLocked: MutableState<Boolean>, v: Boolean) {
    appLocked.value = v
}

private fun readStationTypes(state: State<StationTypesState>) = state.value

private fun readPending(pending: MutableState<String?>) = pending.value

private fun writePending(pending: MutableState<String?>, v: String?) {
    pending.value = v
}

// Отправляет новый тип и запоминает его имя в pending.
private fun submitNewStationType(
    vm: StationTypesViewModel,
    pending: MutableState<String?>,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    unused: List<Pair<String, Long>>,
) {
    // Only name, type, rate and designId go into the event; pending is written after the event is
    // sent and holds the title-cased name.
    vm.onEvent(StationTypesEvent.SubmitNewType(name, type, rate, designId))
    writePending(pending, name.titleCased())
}

// Переименовывает тип и отдаёт колбэку новое имя без пробелов по краям.
private fun renameStationType(
    vm: StationTypesViewModel,
    prefix: String,
    onRenamed: (String) -> Unit,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    tariffs: List<Pair<String, Long>>,
) {
    // The event gets the name as passed while the callback gets it trimmed, so "  VIP " is sent as
    // is but reported as "VIP".
    vm.onEvent(StationTypesEvent.RenameType(prefix, name, type, rate, designId, tariffs))
    onRenamed(name.trim())
}
