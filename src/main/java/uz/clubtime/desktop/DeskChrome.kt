/*
 * Builds the desktop window chrome: a left rail of tabs, a top status bar with the club name, sync
 * state and a clock, a padded page box, and a click indication that paints hover, press and focus
 * feedback. DesktopKeys is a process-wide singleton holding handler slots and a panel flag that
 * screens set and clear themselves. Its fields are plain vars, not Compose state, so changing them
 * recomposes nothing. TopStatusBar gets preferences and sync status from Koin and refreshes its
 * clock every ten seconds. DeskIndication builds one draw node per interaction source; the node
 * tracks interactions and redraws when they change.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ClubRole
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.tabIcon
import uz.clubtime.presentation.navigation.tabLabel

/** Two-argument form of the desktop [push]. */
internal fun push(stack: MutableList<NavKey>, route: NavKey) = stack.push(route)

/** Key handlers and the stations-panel flag that the desktop screens register. */
object DesktopKeys {
    // Null until a screen registers one. Setting a handler replaces the previous one, and passing
    // null clears the slot.
    private var tabStepHandler: ((Int) -> Boolean)? = null
    private var addClientHandler: (() -> Unit)? = null
    private var panelOpen = false
    // Read-only view of panelOpen; only setStationsPanelOpen changes it.
    val stationsPanelOpen: Boolean get() = panelOpen
    fun setTabStepHandler(handler: ((Int) -> Boolean)?) { tabStepHandler = handler }
    fun setAddClientHandler(handler: (() -> Unit)?) { addClientHandler = handler }
    fun setStationsPanelOpen(open: Boolean) { panelOpen = open }
}

/** The visible tabs (REPORTS hidden for a manager) down the left edge. */
@Composable
fun SideRail(current: BottomTab, onSelect: (BottomTab) -> Unit) {
    val s = LocalStrings.current
    // Read on every recomposition. A manager gets one tab fewer, because REPORTS is filtered out.
    val manager = ClubRole.isManager()
    NavigationRail(containerColor = AppTheme.colors.surface) {
        // The rail keeps the enum's declaration order.
        BottomTab.entries.filterNot { manager && it == BottomTab.REPORTS }.forEach { tab ->
            NavigationRailItem(
                selected = tab == current,
                onClick = { onSelect(tab) },
                icon = { Icon(tabIcon(tab), null) },
                label = { Text(tabLabel(tab, s)) },
            )
        }
    }
}

/**
 * One shared formatter serves every call, since DateTimeFormatter is immutable. HH gives 24-hour
 * time.
 */
private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Converts epoch milliseconds to wall time in the system zone; an instant at 14:05 local time
 * formats as "14:05".
 */
private fun hhmm(ms: Long) = hhmm.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** Club name, sync state and clock above the content. */
@Composable
fun TopStatusBar() {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val prefs = koinInject<AppPreferences>()
    val sync = koinInject<SyncStatus>()
    val lastSync by sync.lastSync.collectAsState()
    val pending by sync.pending.collectAsState()
    val rejected by sync.rejected.collectAsState()
    // Starts at the current time. A coroutine tied to this composition then updates it every 10 s
    // until the bar leaves, so the minute shown can lag by up to ten seconds.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { delay(10_000); value = System.currentTimeMillis() }
    }
    Row(
        Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name all leftover width, which pushes the sync text and the clock
        // to the right edge.
        Text(prefs.clubName, Modifier.weight(1f), color = c.text, fontWeight = FontWeight.SemiBold)
        // Shows the last sync time, or the never-synced text when lastSync is null, together with
        // the pending and rejected counts. Any rejected op switches the text to the danger colour.
        Text(
            s.syncState(lastSync?.let { hhmm(it) } ?: s.neverSynced, pending, rejected),
            Modifier.padding(horizontal = 16.dp),
            color = if (rejected > 0) c.danger else c.muted,
        )
        Text(hhmm(now), color = c.text, fontWeight = FontWeight.Medium)
    }
}

/** A desktop page: the content with the page margins. */
@Composable
fun DeskPage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) { content() }
}

/** Click feedback: a [tint] wash on hover and press, a [ring] outline on keyboard focus. */
class DeskIndication(private val ring: Color, private val tint: Color) : IndicationNodeFactory {
    /**
     * Each indicated element gets its own Node, bound to its interaction source.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode = Node(interactionSource, ring, tint)
    /**
     * Equality over both colours makes two factories with the same colours compare equal, as
     * IndicationNodeFactory expects for reuse.
     */
    override fun equals(other: Any?) = other is DeskIndication && other.ring == ring && other.tint == tint
    override fun hashCode() = 31 * ring.hashCode() + tint.hashCode()

    /**
     * The three flags are independent, so press and hover can both be true at once.
     */
    private class Node(val source: InteractionSource, val ring: Color, val tint: Color) : Modifier.Node(), DrawModifierNode {
        var pressed = false
        var hovered = false
        var focused = false
        // The collector runs in the node's coroutine scope. That scope is cancelled when the node
        // detaches, so the flags stop updating after that.
        override fun onAttach() {
            coroutineScope.launch {
                source.interactions.collect {
                    when (it) {
                        is PressInteraction.Press -> pressed = true
                        is PressInteraction.Release, is PressInteraction.Cancel -> pressed = false
                        is HoverInteraction.Enter -> hovered = true
                        is HoverInteraction.Exit -> hovered = false
                        is FocusInteraction.Focus -> focused = true
                        is FocusInteraction.Unfocus -> focused = false
                    }
                    // Runs after every interaction, including types the when ignores, and requests
                    // a redraw from the current flags.
                    invalidateDraw()
                }
            }
        }
        // Draws the content first so the wash and the ring sit on top. Press wins over hover:
        // alpha is 0.12 while pressed and 0.05 while only hovered. The focus ring is a 2 dp stroke
        // around the node's bounds.
        override fun ContentDrawScope.draw() {
            drawContent()
            if (pressed || hovered) drawRect(tint.copy(alpha = if (pressed) 0.12f else 0.05f))
            if (focused) drawRect(ring, style = Stroke(2.dp.toPx()))
        }
    }
}
