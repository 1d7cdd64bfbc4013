package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeInfo
import uz.clubtime.domain.usecase.Bill

/** The stations of one type, in the types' order. */
data class StationGroup(
    val prefix: String,
    val type: StationType,
    val rate: Long,
    val designId: String,
    val stations: List<Station>,
    val count: Int,
    val name: String = prefix,
)

fun groupStations(stations: List<Station>, types: List<StationTypeInfo>): List<StationGroup> = types.map { t ->
    val list = stations.filter { it.prefix == t.prefix }
    StationGroup(t.prefix, t.type, t.rate, t.designId, list, list.size, t.name)
}

/** A type's prefix is its name in capitals: "pc" → stations PC-1, PC-2, … */
fun prefixOf(name: String) = name.trim().uppercase()

/** Station-card design ids; each is drawn in one palette colour. */
val cardDesigns = listOf("classic", "blue", "green", "red", "amber")

@Composable
fun designColor(id: String): Color = AppTheme.colors.let { c ->
    when (id) { "blue" -> c.accent; "green" -> c.free; "red" -> c.busy; "amber" -> c.approaching; else -> c.surface }
}

fun Strings.kindLabel(t: StationType) = when (t) {
    StationType.PC -> stKindPc; StationType.CONSOLE -> stKindConsole; StationType.VR -> stKindVr
    StationType.BILLIARD -> stKindBilliard; StationType.OTHER -> stKindOther
}


fun Instant.hhmm() = toLocalDateTime(TimeZone.currentSystemDefault()).let { "%02d:%02d".format(it.hour, it.minute) }

/** The current time, refreshed every second so running bills move on each minute. */
@Composable
fun rememberNow(): Instant = produceState(Clock.System.now()) {
    while (true) { delay(1_000); value = Clock.System.now() }
}.value

/** One station card: name, free/busy and the running [bill]. */
@Composable
fun StationCard(station: Station, designId: String, bill: Bill?, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    val s = LocalStrings.current
    val fg = if (designId in cardDesigns.drop(1)) c.onAccent else c.text
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().border(if (selected) 3.dp else 2.dp, if (selected) c.text else if (bill != null) c.busy else c.free, shape)
            .background(designColor(designId), shape).clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(station.name, color = fg, fontWeight = FontWeight.Bold)
        Text(if (bill != null) s.stBusy else s.stFree, color = fg)
        if (bill != null) Text("${formatMoney(bill.total)} · ${bill.minutes} ${s.stMin}", color = fg)
    }
}

@Composable
fun Choice(label: String, selected: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label, color = AppTheme.colors.text)
    }
