package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.local.AppDatabase
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.api.tuyaConnect
import uz.clubtime.data.remote.api.tuyaDisconnect
import uz.clubtime.data.remote.api.tuyaPlugs
import uz.clubtime.data.remote.api.tuyaStatus
import uz.clubtime.data.remote.api.tuyaSwitch
import uz.clubtime.data.remote.dto.TuyaPlugDto
import uz.clubtime.data.remote.dto.TuyaStatusDto
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.components.LabelValue
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.ScreenFrame
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.components.SnackbarKind

/** Tuya plugs through the backend, and the plug-to-station links (table tuya_link). */
class TuyaRepository(private val api: TimeClubApi, private val db: AppDatabase) {
    suspend fun status() = api.tuyaStatus()
    suspend fun connect(accessId: String, secret: String, space: String) = api.tuyaConnect(accessId, secret, space)
    suspend fun disconnect() = api.tuyaDisconnect()
    suspend fun plugs() = api.tuyaPlugs()
    suspend fun switch(id: String, on: Boolean) = api.tuyaSwitch(id, on)

    private fun linkQuery() = db.query("tuya_link", "SELECT deviceId, stationId FROM tuya_link") { it.getString(0)!! to it.getString(1)!! }

    /** Plug id to station id. */
    fun links(): Flow<Map<String, String>> = linkQuery().asFlow().mapToList(Dispatchers.IO).map { it.toMap() }

    fun link(deviceId: String, stationId: String?) = db.transaction {
        db.execute("tuya_link", "DELETE FROM tuya_link WHERE deviceId = ?", deviceId)
        if (stationId != null) db.execute("tuya_link", "INSERT INTO tuya_link(deviceId, stationId) VALUES (?, ?)", deviceId, stationId)
    }

    /** Switches the linked plugs on when their station's session starts and off when it stops; [onFailure] per failed switch. */
    suspend fun followSessions(stations: Flow<List<Station>>, onFailure: () -> Unit) {
        var before: Map<String, Boolean>? = null
        stations.collect { list ->
            val now = list.associate { it.id to (it.session != null) }
            val prev = before
            before = now
            val changed = now.filter { (id, busy) -> prev?.get(id)?.let { it != busy } == true }
            if (changed.isEmpty()) return@collect
            linkQuery().executeAsList().filter { it.second in changed }.forEach { (plug, station) ->
                try {
                    api.tuyaSwitch(plug, changed.getValue(station))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    onFailure()
                }
            }
        }
    }
}

/** Runs [block]; a failure shows [error] as an error snackbar and gives null. */
private suspend fun <T> SnackbarController.attempt(error: String, block: suspend () -> T): T? = try {
    block()
} catch (e: Exception) {
    if (e is CancellationException) throw e
    show(error, SnackbarKind.ERROR)
    null
}

@Composable
fun TuyaScreen(onBack: () -> Unit, onStepNext: (Int) -> Unit, onOpenDevices: () -> Unit) {
    val s = LocalStrings.current
    val repo = koinInject<TuyaRepository>()
    val snackbar = LocalSnackbarController.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<TuyaStatusDto?>(null) }
    LaunchedEffect(Unit) { status = snackbar.attempt(s.noInternet) { repo.status() } }
    ScreenFrame(s.tuyaTitle, onBack) {
        val st = status
        LabelValue(s.tuyaStatus, if (st?.connected == true) s.tuyaConnected(st.space) else s.tuyaNotConnected)
        Button({ onStepNext(0) }) { Text(s.tuyaSetup) }
        OutlinedButton(onOpenDevices) { Text(s.tuyaPlugs) }
        if (st?.connected == true) TextButton({ scope.launch { snackbar.attempt(s.noInternet) { repo.disconnect() }?.let { status = it } } }) {
            Text(s.tuyaDisconnect, color = AppTheme.colors.danger)
        }
    }
}

/** Steps: 0 credentials, 1 space, 2 connect (asking again for any value still blank). A blank field is refused. */
@Composable
fun TuyaSetupScreen(step: Int, onBack: () -> Unit, onSpaceConnected: () -> Unit) {
    val s = LocalStrings.current
    val repo = koinInject<TuyaRepository>()
    val prefs = koinInject<AppPreferences>()
    val snackbar = LocalSnackbarController.current
    val scope = rememberCoroutineScope()
    var at by remember { mutableStateOf(step.coerceIn(0, 2)) }
    val v = remember { mutableStateMapOf("accessId" to prefs.get("tuya.accessId").orEmpty(), "secret" to "", "space" to prefs.get("tuya.space").orEmpty()) }
    val labels = mapOf("accessId" to s.tuyaAccessId, "secret" to s.tuyaSecret, "space" to s.tuyaSpace)
    val keys = listOf(listOf("accessId", "secret"), listOf("space"), labels.keys.toList())[at]
    val shown = remember(at) { if (at < 2) keys else keys.filter { v[it].isNullOrBlank() } }
    ScreenFrame(s.tuyaSetup, onBack) {
        Text(s.tuyaStep(at + 1), color = AppTheme.colors.muted)
        shown.forEach { k ->
            OutlinedTextField(v[k].orEmpty(), { v[k] = it }, Modifier.fillMaxWidth(), label = { Text(labels.getValue(k)) }, singleLine = true,
                visualTransformation = if (k == "secret") PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None)
        }
        if (at == 2) (keys - shown.toSet()).filter { it != "secret" }.forEach { LabelValue(labels.getValue(it), v[it].orEmpty()) }
        Button({
            if (keys.any { v[it].isNullOrBlank() }) return@Button snackbar.show(s.tuyaBlank, SnackbarKind.ERROR)
            prefs.set("tuya.accessId", v["accessId"]?.trim())
            prefs.set("tuya.space", v["space"]?.trim()?.ifBlank { null })
            if (at < 2) at++ else scope.launch {
                snackbar.attempt(s.tuyaFailed) { repo.connect(v["accessId"]!!.trim(), v["secret"]!!.trim(), v["space"]!!.trim()) } ?: return@launch
                snackbar.show(s.tuyaDone)
                onSpaceConnected()
            }
        }) { Text(if (at < 2) s.nextStep else s.tuyaConnect) }
    }
}

@Composable
fun TuyaDevicesScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val repo = koinInject<TuyaRepository>()
    val stationRepo = koinInject<StationRepository>()
    val snackbar = LocalSnackbarController.current
    val scope = rememberCoroutineScope()
    var plugs by remember { mutableStateOf<List<TuyaPlugDto>?>(null) }
    val links by remember { repo.links() }.collectAsState(emptyMap())
    val stations by remember { stationRepo.observeStations() }.collectAsState(emptyList())
    LaunchedEffect(Unit) { plugs = snackbar.attempt(s.noInternet) { repo.plugs() } ?: emptyList() }
    ScreenFrame(s.tuyaPlugs, onBack) {
        when {
            plugs == null -> Text(s.loadingText, color = AppTheme.colors.muted)
            plugs!!.isEmpty() -> Text(s.empty, color = AppTheme.colors.muted)
        }
        plugs.orEmpty().forEach { p ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, Modifier.weight(1f), color = AppTheme.colors.text)
                var open by remember { mutableStateOf(false) }
                Box {
                    TextButton({ open = true }) { Text(stations.firstOrNull { it.id == links[p.id] }?.name ?: s.tuyaNoStation) }
                    DropdownMenu(open, { open = false }) {
                        DropdownMenuItem({ Text(s.tuyaNoStation) }, { open = false; repo.link(p.id, null) })
                        stations.forEach { st -> DropdownMenuItem({ Text(st.name) }, { open = false; repo.link(p.id, st.id) }) }
                    }
                }
                Switch(p.on, { on ->
                    scope.launch {
                        val u = snackbar.attempt(s.plugFailed) { repo.switch(p.id, on) } ?: return@launch
                        plugs = plugs?.map { if (it.id == u.id) u else it }
                    }
                })
            }
        }
    }
}

/** Follows the stations: a linked plug is switched with its station's session; a failed switch shows an error snackbar. */
@Composable
fun PlugErrorHost(snackbar: SnackbarController) {
    val repo = koinInject<TuyaRepository>()
    val stations = koinInject<StationRepository>()
    val s by rememberUpdatedState(LocalStrings.current)
    LaunchedEffect(repo, snackbar) { repo.followSessions(stations.observeStations()) { snackbar.show(s.plugFailed, SnackbarKind.ERROR) } }
}
