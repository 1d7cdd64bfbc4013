/*
 * Builds the dashboard and its card pieces in Compose. DashboardContent reads the chosen range and
 * its totals from ReportsViewModel, the open shift from ShiftViewModel, and the stations and types
 * from StationRepository. It lays the cards out in a wrapping, scrolling row. A clock state ticks
 * each second, so running bills and the shift length stay live. The Desk* cards all draw through
 * DeskCard for their shared rounded, bordered frame. The confirm dialogs and the custom-range
 * dialog are shown from flags held here or in ShiftViewModel.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.presentation.feature.reports.CustomRangeDialog
import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import uz.clubtime.presentation.feature.reports.periodLabel
import uz.clubtime.presentation.feature.shift.ShiftEvent
import uz.clubtime.presentation.feature.shift.ShiftViewModel
import uz.clubtime.presentation.feature.stations.groupStations
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.NotificationsRoute

/**
 * The dashboard (desktop, and the phone through DashboardScreenGate): occupancy, cash of the open shift,
 * running bills, the shift card, the bar card and one card per station group; the bar and group cards
 * show the range the chips pick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardContent(backStack: SnapshotStateList<NavKey>, tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm = koinViewModel<ReportsViewModel>()
    val state = vm.state.collectAsState()
    val shiftVm = koinViewModel<ShiftViewModel>()
    val shift = shiftVm.state.collectAsState()
    val repo = koinInject<StationRepository>()
    val compute = koinInject<ComputeBillUseCase>()
    // remember keeps one flow across recompositions, so the per-second redraw does not restart the
    // query; the list is empty until the first rows arrive.
    val stations by remember { repo.observeStations() }.collectAsState(emptyList())
    val types by remember { repo.observeTypes() }.collectAsState(emptyList())
    // Updates every second, recomposing everything that reads it, including the running-bill sum
    // and the shift length.
    val now = produceState(Clock.System.now()) { while (true) { delay(1000); value = Clock.System.now() } }
    val showStartConfirm = remember { mutableStateOf(false) }
    val showCustom = remember { mutableStateOf(false) }
    val range = state.value.rangeData
    // One width shared by every card, so FlowRow fits as many cards per row as the window allows.
    val card = Modifier.width(230.dp)
    ScreenFrame(s.navDashboard, null, actions = { TextButton({ backStack.add(NotificationsRoute) }) { Text(s.notifTitle, color = c.accent) } }) {
        RangeChips(s, vm, state, showCustom)
        LabelValue(periodLabel(s, state.value.range, state.value.customStart, state.value.customEnd), formatMoney(range.total))
        FlowRow(
            Modifier.verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each *Content helper returns a function that is then applied to the shared card
            // modifier. The count passed here is the number of stations with a session.
            BandlikCardContent(s, stations.count { it.session != null }, stations, c)(card)
            KassaCardContent(s, c, state)(card)
            // Stations without a session add 0. For example, two running bills of 12 000 and 8 000
            // give 20 000.
            val open = stations.sumOf { st -> st.session?.let { compute(st, it, now.value).total } ?: 0L } // running bills, live
            // The state copy replaces shiftData.liveTotal with that live sum, and
            // rememberUpdatedState wraps it in a State like the one the other cards get.
            OchiqCardContent(s, c, rememberUpdatedState(state.value.copy(shiftData = state.value.shiftData.copy(liveTotal = open))))(card)
            // With no open shift, the plain card shows a start button that only opens the confirm
            // dialog. Its end action is empty because no end button is drawn then.
            if (shift.value.startedAt != null) ShiftCardContent(shiftVm, shift, now, showStartConfirm)(card)
            else DeskShiftKpiCard(null, now.value, { showStartConfirm.value = true }, {}, card)
            DeskBarCardContent(range.barTotal, range.barQty.toInt(), 0L)(card)
            // One card per group from groupStations, each given the range's recorded amounts by
            // station, the bill computation and the current time.
            groupStations(stations, types).forEach { g -> DeskCatalogCardContent(g, range.recordedByStation, compute, now.value)(card) }
        }
    }
    if (showCustom.value) {
        // Picking a range closes the dialog and sends the two bounds as the custom range;
        // dismissing only closes it.
        CustomRangeDialog({ showCustom.value = false }) { a, b ->
            showCustom.value = false
            vm.onEvent(ReportsEvent.SetCustomRange(a, b))
        }
    }
    if (showStartConfirm.value) {
        // OK hides the dialog and starts the shift; cancel only hides it.
        Confirm(s.shStartAsk, { showStartConfirm.value = false }) { showStartConfirm.value = false; shiftVm.onEvent(ShiftEvent.Start) }
    }
    // Driven by the shift view model's confirmEnd flag, so both answers go back to it as events
    // rather than changing local state.
    if (shift.value.confirmEnd) Confirm(s.shEndAsk, { shiftVm.onEvent(ShiftEvent.CancelEnd) }) { shiftVm.onEvent(ShiftEvent.ConfirmEnd) }
}

/**
 * Tapping outside the dialog acts as cancel, since both call onDismiss.
 */
@Composable
private fun Confirm(text: String, onDismiss: () -> Unit, onOk: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onOk) { Text(LocalStrings.current.ok) } },
    dismissButton = { TextButton(onDismiss) { Text(LocalStrings.current.cancel) } },
    text = { Text(text) },
)

@Composable
private fun DeskCard(modifier: Modifier, title: String, accent: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // clip comes before background so the fill follows the rounded corners. The border uses accent
    // when given, otherwise the hairline colour. padding comes last, so the content sits inside
    // the border.
    Column(
        modifier.clip(shape).background(c.surface).border(1.dp, accent ?: c.hairline1, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = c.muted, fontSize = 13.sp)
        content()
    }
}

@Composable
private fun Big(value: String, color: Color) = Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Small(text: String) = Text(text, color = AppTheme.colors.muted, fontSize = 12.sp)

/**
 * A title, a large value and an optional muted subtitle line.
 */
@Composable
fun DeskKpiCard(title: String, value: String, color: Color, modifier: Modifier, subtitle: String? = null, accent: Color? = null) =
    DeskCard(modifier, title, accent) {
        Big(value, color)
        subtitle?.let { Small(it) }
    }

/** The open shift's length and an end button; with no shift ([startedAt] null) a start button. */
@Composable
fun DeskShiftKpiCard(startedAt: Instant?, now: Instant, onStart: () -> Unit, onEnd: () -> Unit, modifier: Modifier) {
    val s = LocalStrings.current
    DeskCard(modifier, s.shTitle) {
        if (startedAt == null) {
            Small(s.shNone)
            Button(onStart) { Text(s.shStart) }
        } else {
            // Clamped at 0, so a start time later than now shows 0:00.
            val min = (now - startedAt).inWholeMinutes.coerceAtLeast(0)
            // Whole hours and zero-padded minutes; 125 minutes gives "2:05".
            Big("%d:%02d".format(min / 60, min % 60), AppTheme.colors.text)
            OutlinedButton(onEnd) { Text(s.shEnd) }
        }
    }
}

@Composable
fun DeskBarCatalogCard(recorded: Long, qty: Int, open: Long, modifier: Modifier) {
    val s = LocalStrings.current
    DeskCard(modifier, s.navBar) {
        Big(formatMoney(recorded), AppTheme.colors.text)
        // The open part is added only when open is above 0, so qty 3 with open 0 shows just the
        // count and the sold label.
        Small("$qty ${s.rpSold}" + if (open > 0) " · ${s.openNow} ${formatMoney(open)}" else "")
    }
}

@Composable
fun DeskCatalogCard(type: StationType, prefix: String, busy: Int, free: Int, recorded: Long, open: Long, modifier: Modifier) {
    val s = LocalStrings.current
    // The busy accent border marks a group with at least one busy station; otherwise DeskCard
    // falls back to the hairline.
    DeskCard(modifier, prefix, if (busy > 0) AppTheme.colors.busy else null) {
        Big(formatMoney(recorded), AppTheme.colors.text)
        // The busy and free counts come first, then the open amount only when it is above 0.
        Small("$busy ${s.rpBusy} · $free ${s.freeCount}" + if (open > 0) " · ${s.openNow} ${formatMoney(open)}" else "")
    }
}

/**
 * The leading icon is drawn only when one is given.
 */
@Composable
fun DeskRangeChip(label: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) =
    FilterChip(selected, onClick, label = { Text(label) }, leadingIcon = icon?.let { { Icon(it, null) } })
