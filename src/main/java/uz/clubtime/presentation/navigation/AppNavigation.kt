/*
 * Hosts the app's main screen: each bottom tab keeps its own back stack of NavKey routes, and only
 * the selected tab's stack is shown and changed. Deep-link, control and sync flows are collected
 * into local state that switches tabs, pushes routes or shows dialogs, and every route change goes
 * through push, which never stacks the same key twice in a row. A Box layers the Scaffold, a top
 * snackbar host and the PIN lock screen, so the lock screen covers everything else. Two hosts at
 * the end wrap the station-type form and wait for the view model's lists before moving on.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.diagStartRoute
import uz.clubtime.core.util.diagStartTab
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.components.AppBackHandler
import uz.clubtime.presentation.components.AppPinLockScreen
import uz.clubtime.presentation.components.AppSnackbarHost
import uz.clubtime.presentation.components.ClockGuardHost
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ControlClaimHost
import uz.clubtime.presentation.components.DailyFeedbackPrompt
import uz.clubtime.presentation.components.LocalFullScreenOverlayCount
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.ObserverSheet
import uz.clubtime.presentation.components.TakeControlDialog
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.feature.settings.tuya.PlugErrorHost
import uz.clubtime.presentation.feature.stations.NewStationTypeScreen
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.feature.stations.groupStations

@Composable
fun AppNavigation(
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    showLogout: Boolean = true,
    onLogout: ((userInitiated: Boolean) -> Unit)? = {},
) {
    val strings = LocalStrings.current

    // Har bir tab o'z navigatsiya stekiga ega.
    val tabStacks = remember {
        // Each stack starts with its tab's root route, so a size of 1 means the tab is at its
        // root; the bottom bar and the back handler both rely on this.
        BottomTab.entries.associateWith { mutableStateListOf<NavKey>(it.route) }
    }
    val currentTab = remember {
        // valueOf throws on a name that is not a BottomTab entry, and runCatching turns that into
        // the STATIONS default: "BAR" opens Bar, while "" or any unknown text opens Stations.
        mutableStateOf(runCatching { BottomTab.valueOf(diagStartTab()) }.getOrDefault(BottomTab.STATIONS))
    }

    // Bar stekida ombor ekranlari bor-yo'qligini kuzatamiz.
    val barStack = tabStacks.getValue(BottomTab.BAR)
    // snapshotFlow re-reads the bar stack on every change and emits only when the result changes.
    // So the stock unlock is cleared once the last stock route leaves the stack, and also on the
    // first emission, when only the root is present.
    LaunchedEffect(Unit) {
        snapshotFlow {
            barStack.any {
                it is BarStockRoute || it is BarProductsRoute ||
                    it is BarCategoriesRoute || it is BarProductRoute
            }
        }.collect { inStock ->
            if (!inStock) StockLock.unlocked = false
        }
    }

    // Menejerga «Hisobotlar» tabi ko'rsatilmaydi.
    val manager = ClubRole.isManager()
    // Keyed on the role, so the Reports tab is left when the role turns out to be manager while it
    // is selected.
    LaunchedEffect(manager) {
        if (manager && currentTab.value == BottomTab.REPORTS) {
            currentTab.value = BottomTab.STATIONS
        }
    }
    // This filter only affects which tabs the bottom bar lists; the Reports stack itself still
    // exists in tabStacks.
    val visibleTabs = BottomTab.entries.filter { !(manager && it == BottomTab.REPORTS) }

    // Joriy tabning steki.
    val backStack = tabStacks.getValue(currentTab.value)

    // Global snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    // The same controller is handed to PlugErrorHost, to claimControl and to the content through
    // LocalSnackbarController, so all of them feed the single host drawn at the top.
    val snackbarController = rememberSnackbarController(snackbarHostState)

    PlugErrorHost(snackbarController)

    // Set to true whenever the tab changes through goTab or the back handler, and passed to both
    // the bar and the content.
    val tabSwitched = remember { mutableStateOf(false) }

    // Ochiq to'liq ekranli qatlamlar soni — bor bo'lsa alt navbar yashiriladi.
    val overlayCount = remember { mutableStateOf(0) }

    // Deep link: stansiyani Fokus ekranida ochamiz.
    val deepLinkBus = koinInject<DeepLinkBus>()
    val openStationId = deepLinkBus.openStation.collectAsState()
    // Keyed on the id, so each new id runs once: it selects Stations, pushes the focus route onto
    // that stack and then consumes the bus value. If the same route is already on top, push adds
    // nothing.
    LaunchedEffect(openStationId.value) {
        val id = openStationId.value ?: return@LaunchedEffect
        currentTab.value = BottomTab.STATIONS
        val stack = tabStacks.getValue(BottomTab.STATIONS)
        push(stack, StationFokusRoute(id))
        deepLinkBus.consume()
    }

    // Diagnostika: diagStartRoute bo'yicha boshlang'ich ekranni ochamiz.
    LaunchedEffect(Unit) {
        // Runs once per composition because the key is Unit. Each known diagnostic name selects a
        // tab and pushes one route onto that tab's stack, and any other value does nothing.
        when (diagStartRoute()) {
            "CARDOTPDEMO", "ADDCARDDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), AddCardRoute)
            }
            "MYCARDSDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), MyCardsRoute)
            }
            "HISTORY" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ReportHistoryRoute)
            }
            "SHIFTS" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ShiftsRoute)
            }
            "RESERVATIONHISTORY" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ReservationHistoryRoute)
            }
            "PAYHISTORYDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), PaymentHistoryRoute)
            }
            "PAYWALLDEMO", "PAYWALLONCEDEMO", "AUTOPAYMANAGEDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), PaywallRoute())
            }
            "AUTOPAYCARDSDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), AutopayCardsRoute("standart"))
            }
            else -> {}
        }
    }

    // Ijara katalogi: bar stekini ildizgacha tozalab, Bar tabiga o'tamiz.
    val openRentals = deepLinkBus.openRentalCatalog.collectAsState()
    // Only a true value acts. Entries are popped until only the root is left, for example [root,
    // A, B] becomes [root], and then Bar is selected so it opens at its root.
    LaunchedEffect(openRentals.value) {
        if (openRentals.value != true) return@LaunchedEffect
        val stack = tabStacks.getValue(BottomTab.BAR)
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
        currentTab.value = BottomTab.BAR
    }

    val paywallPromo = deepLinkBus.openPaywall.collectAsState()
    // After switching to Settings, the promo is passed on only if it has text, so "" or "  " gives
    // PaywallRoute(null). The bus value is consumed even when no route is pushed.
    LaunchedEffect(paywallPromo.value) {
        val promo = paywallPromo.value ?: return@LaunchedEffect
        currentTab.value = BottomTab.SETTINGS
        val stack = tabStacks.getValue(BottomTab.SETTINGS)
        // Paywall allaqachon tepada bo'lsa — qayta qo'shmaymiz.
        if (stack.lastOrNull() !is PaywallRoute) {
            push(stack, PaywallRoute(promo.takeUnless { it.isBlank() }))
        }
        deepLinkBus.consumePaywall()
    }

    // Boshqaruv holati: observer rejimi va boshqaruvni qo'lga olish.
    val control = koinInject<ControlManager>()
    val controlState = control.state.collectAsState()
    // These states drive a chain: the observer sheet starts requestTakeControl, the confirm dialog
    // appears while askTakeControl is true and shows takeControlStatus, and confirming runs
    // claimControl.
    val takeControlStatus = remember { mutableStateOf<ControlStatusDto?>(null) }
    val askTakeControl = remember { mutableStateOf(false) }
    val showObserverSheet = remember { mutableStateOf(false) }
    // Coroutines launched from the sheet and dialog callbacks run in this scope, which is tied to
    // this composable's time in the composition.
    val controlScope = rememberCoroutineScope()

    val syncStatus = koinInject<SyncStatus>()
    val showSubBlocked = remember { mutableStateOf(false) }
    // Every emission is copied into the dialog flag, so a later false from the flow also hides the
    // dialog.
    LaunchedEffect(Unit) {
        syncStatus.subBlocked.collect { showSubBlocked.value = it }
    }
    if (showSubBlocked.value) {
        AlertDialog(
            onDismissRequest = { showSubBlocked.value = false },
            confirmButton = {
                TextButton(onClick = { showSubBlocked.value = false }) {
                    Text(strings.ok)
                }
            },
            title = { Text(strings.subBlockedTitle) },
            text = { Text(strings.subBlockedBody) },
        )
    }

    LaunchedEffect(Unit) {
        // Same pattern: the observer sheet follows each value of the blocked flow, and it can also
        // be closed locally.
        control.blocked.collect { showObserverSheet.value = it }
    }
    if (showObserverSheet.value) {
        ObserverSheet(
            ownerName = controlState.value.controllerName,
            onTakeControl = {
                showObserverSheet.value = false
                controlScope.launch {
                    // The sheet is closed before the request starts, so the sheet and the confirm
                    // dialog are never shown together from this path.
                    requestTakeControl(control, takeControlStatus, askTakeControl)
                }
            },
            onDismiss = { showObserverSheet.value = false },
            staleSelf = controlState.value.staleSelf,
        )
    }
    if (askTakeControl.value) {
        TakeControlDialog(
            status = takeControlStatus.value,
            onTake = {
                askTakeControl.value = false
                controlScope.launch { claimControl(control, snackbarController) }
            },
            onDismiss = { askTakeControl.value = false },
        )
    }

    // These hosts are composed outside the Box, apart from the navigation layout.
    DailyFeedbackPrompt()
    ControlClaimHost()
    ClockGuardHost()

    // Children are drawn in order: Scaffold, then the snackbar host, then the lock screen. A later
    // child covers an earlier one.
    Box(modifier = Modifier.fillMaxSize()) {
    Scaffold(
        containerColor = AppTheme.colors.bg,
        bottomBar = {
            // Alt navbar faqat tab ildizida va qatlam ochiq bo'lmaganda ko'rinadi.
            AnimatedVisibility(
                visible = backStack.size == 1 && overlayCount.value == 0,
                enter = slideInVertically(
                    animationSpec = tween(260, easing = FastOutSlowInEasing),
                ) { it } +
                    fadeIn(
                        animationSpec = tween(200),
                    ),
                exit = slideOutVertically(
                    animationSpec = tween(220, easing = FastOutSlowInEasing),
                ) { it } +
                    fadeOut(
                        animationSpec = tween(160),
                    ),
            ) {
                // The bar gets every tab's stack together with the shared tab and switch flags, so
                // switching tabs does not reset another tab's history. It slides in and out by its
                // own full height.
                AppBottomBar(
                    tabs = visibleTabs,
                    tabStacks = tabStacks,
                    currentTab = currentTab,
                    tabSwitched = tabSwitched,
                    strings = strings,
                )
            }
        },
    ) { innerPadding ->
        CompositionLocalProvider(
            LocalSnackbarController provides snackbarController,
            LocalFullScreenOverlayCount provides overlayCount,
        ) {
            // AppNavigationContent returns a composable that is called right away. A null onLogout
            // is replaced by a no-op here.
            AppNavigationContent(
                innerPadding = innerPadding,
                backStack = backStack,
                controlState = controlState,
                showObserverSheet = showObserverSheet,
                tabSwitched = tabSwitched,
                currentTab = currentTab,
                strings = strings,
                language = language,
                themeMode = themeMode,
                onLanguageChange = onLanguageChange,
                onThemeChange = onThemeChange,
                showLogout = showLogout,
                onLogout = onLogout ?: {},
            )()
        }
    }
    // Snackbar — status bar ostida yuqori markazda.
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Placed after the Scaffold inside the Box, so snackbars appear above the screen content,
        // just below the status bar.
        AppSnackbarHost(snackbarHostState)
    }
    // Boshqa tab ildizida "orqaga" — Stansiyalar tabiga qaytaradi.
    AppBackHandler(
        overlayCount.value == 0 &&
            backStack.size == 1 &&
            currentTab.value != BottomTab.STATIONS,
    ) {
        // Only enabled at the root of a tab other than Stations. At the Stations root the handler
        // is off, so back falls through to the system.
        tabSwitched.value = true
        currentTab.value = BottomTab.STATIONS
    }

    // Ilova PIN qulfi: PIN o'rnatilgan va avto-qulf muddati o'tgan bo'lsa,
    // ilova qulflangan holda ochiladi.
    val lockPrefs = koinInject<AppPreferences>()
    // Computed once when first composed. The app starts locked when it was not unlocked earlier in
    // this process, a PIN hash is stored, and the auto-lock rule matches. With minutes=5, a
    // last-active time 4 minutes ago gives 240000 < 300000, so it stays open; 6 minutes gives
    // 360000 ≥ 300000, so it locks. A minutes value ≤ 0 or a last time of 0 always locks.
    val appLocked = remember {
        mutableStateOf(
            !StockLock.appUnlocked &&
                lockPrefs.appPinHash.isNotBlank() && run {
                    val minutes = lockPrefs.autoLockMinutes
                    val last = lockPrefs.lastActiveMs
                    minutes <= 0 || last == 0L ||
                        Clock.System.now().toEpochMilliseconds() - last >= minutes * 60_000L
                },
        )
    }
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // ON_STOP records when the app went to the background. ON_START locks again only when
        // minutes > 0 and a time was recorded, so a setting of 0 locks on a cold start but not
        // when the app returns from the background.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Fonga o'tganda vaqtni qayd qilamiz.
                Lifecycle.Event.ON_STOP ->
                    lockPrefs.lastActiveMs = Clock.System.now().toEpochMilliseconds()
                // Qaytganda — muddat o'tgan bo'lsa qulflaymiz.
                Lifecycle.Event.ON_START -> {
                    val minutes = lockPrefs.autoLockMinutes
                    if (!appLocked.value && minutes > 0 && lockPrefs.appPinHash.isNotBlank() &&
                        lockPrefs.lastActiveMs > 0L &&
                        Clock.System.now().toEpochMilliseconds() - lockPrefs.lastActiveMs >= minutes * 60_000L
                    ) {
                        // Both unlock flags are cleared, so after a relock the PIN and the stock
                        // unlock must be entered again.
                        StockLock.appUnlocked = false
                        StockLock.unlocked = false
                        appLocked.value = true
                    }
                }
                else -> {}
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // The observer is removed when the owner changes or this leaves the composition, so no
        // more than one observer is attached at a time.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    if (appLocked.value) {
        // Drawn as the last child of the Box, above the Scaffold and the snackbar. Unlocking only
        // clears the local flag.
        AppPinLockScreen(onUnlocked = { appLocked.value = false })
    }
    }
}

/** Kontentni butun ekran bo'ylab ilova fonida chizadi. */
@Composable
internal fun Opaque(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        content()
    }
}

/**
 * The when is exhaustive over BottomTab, so a new tab entry will not compile until it has a label
 * here.
 */
internal fun tabLabel(tab: BottomTab, s: Strings): String = when (tab) {
    BottomTab.DASHBOARD -> s.navDashboard
    BottomTab.STATIONS -> s.navStations
    BottomTab.BAR -> s.navBar
    BottomTab.REPORTS -> s.navReports
    BottomTab.SETTINGS -> s.navSettings
}

/**
 * Sets the switch flag before changing the tab, in a single call.
 */
internal fun goTab(
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    target: BottomTab,
) { tabSwitched.value = true; currentTab.value = target }

// Bir xil route ketma-ket ikki marta qo'shilmaydi.
internal fun push(stack: MutableList<NavKey>, key: NavKey) {
    // Only the top entry is compared, using equals: pushing StationFokusRoute(7) onto [...,
    // StationFokusRoute(7)] adds nothing, while pushing A onto [A, B] adds A again.
    if (stack.lastOrNull() != key) stack.add(key)
}

/** Yangi stansiya turi ekrani: yaratilgan tur ro'yxatda paydo bo'lgach
 *  onCreated chaqiriladi. */
@Composable
internal fun NewStationTypeHost(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    var pending by remember { mutableStateOf<String?>(null) }
    // Waits until a type with the submitted name shows up in the loaded list, matched
    // case-insensitively, before reporting creation. pending holds the title-cased name so it
    // matches how the type is stored; a name already listed is refused, so nothing waits for it.
    LaunchedEffect(pending, state.types) {
        val nm = pending ?: return@LaunchedEffect
        if (state.types.any { it.name.equals(nm, ignoreCase = true) }) {
            pending = null
            onCreated(nm)
        }
    }
    NewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onSubmit = { name, type, rate, vip, designId, _ ->
            vm.onEvent(StationTypesEvent.SubmitNewType(name, type, rate, designId))
            pending = name.titleCased().takeIf { n -> state.types.none { it.name.equals(n, ignoreCase = true) } }
        },
        onBack = onBack,
    )
}

/** Tur tahriri ekrani: asl ma'lumot stansiyalar guruhidan (prefix) olinadi. */
@Composable
internal fun EditStationTypeHost(prefix: String, onBack: () -> Unit, onRenamed: (String) -> Unit) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)
    // Recomputed on every state change; the group whose prefix equals the argument provides the
    // form's initial values.
    val group = groupStations(state.stations, state.types).firstOrNull { it.prefix == prefix }
    var saved by remember { mutableStateOf(false) } // a renamed prefix is no missing group: onRenamed navigates
    // Guruh topilmasa, stansiyalar yuklangach orqaga qaytamiz.
    if (group == null) {
        // Keyed on stationsLoaded so it does not leave before the stations arrive. saved stops the
        // exit after a submit, because a renamed prefix no longer matches any group.
        LaunchedEffect(state.stationsLoaded) { if (state.stationsLoaded && !saved) onBack() }
        return
    }
    // saved is set before the rename event is sent, so the missing-group branch cannot fire onBack
    // while onRenamed is moving to the new name. Initial tariffs come from the group's first
    // station, or an empty list when the group has no stations.
    NewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onSubmit = { name, type, rate, _, designId, tariffs ->
            saved = true
            vm.onEvent(
                StationTypesEvent.RenameType(
                    oldName = prefix,
                    newName = name,
                    type = type,
                    rate = rate,
                    designId = designId,
                    tariffs = tariffs,
                ),
            )
            if (name.isNotBlank()) onRenamed(name.trim()) // an empty name stays on the form with newTypeError
        },
        onBack = onBack,
        editingName = group.prefix,
        initialType = group.type,
        initialRate = group.rate,
        initialDesignId = group.designId,
        initialTariffs = group.stations.firstOrNull()?.tariffs ?: emptyList(),
    )
}
