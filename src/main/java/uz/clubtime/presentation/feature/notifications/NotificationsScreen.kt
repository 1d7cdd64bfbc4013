package uz.clubtime.presentation.feature.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.presentation.feature.reservations.formatTime
import uz.clubtime.presentation.feature.reservations.stationNames

/** Notifications, newest first; unread ones in the accent colour. A click marks it read and opens its station. */
@Composable
fun NotificationsScreen(onStationClick: (String) -> Unit, onBackClick: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val src = koinInject<NotificationLocalDataSource>()
    val list by remember { src.observe() }.collectAsState(emptyList())
    val names = stationNames()
    ScreenFrame(s.notifTitle, onBackClick) {
        if (list.isEmpty()) Text(s.empty, color = c.muted)
        LazyColumn {
            items(list, key = { it.id }) { n ->
                Column(Modifier.fillMaxWidth().clickable { src.markRead(n.id); onStationClick(n.stationId) }.padding(vertical = 6.dp)) {
                    LabelValue(names[n.stationId] ?: n.stationId, formatTime(n.at))
                    Text(n.text, color = if (n.read) c.muted else c.accent)
                }
                HorizontalDivider(color = c.hairline1)
            }
        }
    }
}
