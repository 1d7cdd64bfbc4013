package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.ControlState
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesState
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.navigation.BottomTab

private fun readTab(currentTab: MutableState<BottomTab>) = currentTab.value

private fun writeTab(currentTab: MutableState<BottomTab>, v: BottomTab) {
    currentTab.value = v
}

private fun readTabSwitched(tabSwitched: MutableState<Boolean>) = tabSwitched.value

private fun writeTabSwitched(tabSwitched: MutableState<Boolean>, v: Boolean) {
    tabSwitched.value = v
}

private fun goTab(tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>, tab: BottomTab) {
    // The flag is set before the tab changes, so any reader of the new tab already sees
    // tabSwitched as true.
    writeTabSwitched(tabSwitched, true)
    writeTab(currentTab, tab)
}

@Composable
private fun TabStepEffect(
    overlayCount: MutableState<Int>,
    tabStacks: Map<BottomTab, SnapshotStateList<AppRoute>>,
    stepTabs: List<BottomTab>,
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
) {
    DisposableEffect(Unit) {
        // The handler returns false (key not handled) while an overlay or the stations panel is
        // open, or when the current tab's stack is deeper than its root route.
        DesktopKeys.setTabStepHandler { delta ->
            if (overlayCount.value != 0) return@setTabStepHandler false
            if (DesktopKeys.stationsPanelOpen) return@setTabStepHandler false
            // getValue throws if the current tab has no stack in tabStacks.
            val root = tabStacks.getValue(readTab(currentTab)).size == 1
            if (!root) return@setTabStepHandler false
            // indexOf gives -1 for a tab missing from stepTabs, so stepping starts from index 0.
            val i = stepTabs.indexOf(readTab(currentTab)).coerceAtLeast(0)
            // Stepping clamps at the ends without wrapping. With 3 tabs, i=2 and delta=+1 gives
            // n=2, so there is no switch, but the key still counts as handled.
            val n = (i + delta).coerceIn(0, stepTabs.lastIndex)
            if (n != i) {
                goTab(tabSwitched, currentTab, stepTabs[n])
            }
            true
        }
        // Both the tab-step and add-client handlers are cleared, so keys no longer reach this
        // composition's state after it leaves.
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
    // The prompt closes before the takeover coroutine starts, so it hides even while the takeover
    // is still running.
    writeAskTakeControl(askTakeControl, false)
    controlScope.launch {
        controlTakeover(control, snackbarController)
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
    vm.onEvent(StationTypesEvent.SubmitNewType(name, type, rate, designId))
    // pending holds the title-cased name, not the raw input, so anything matched against it must
    // use the same casing.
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
    vm.onEvent(StationTypesEvent.RenameType(prefix, name, type, rate, designId, tariffs))
    // RenameType receives the untrimmed name, while the callback gets the trimmed one.
    onRenamed(name.trim())
}
