/*
 * Starts the desktop program. It copies -D arguments into system properties, starts Koin, queues
 * any --open deep link on the bus, and then opens one Compose window. Language and theme live as
 * Compose state seeded from AppPreferences. Their change callbacks write both the state and the
 * prefs, and then hand the new value to a backend push on the IO dispatcher. The --phone flag
 * picks both the window size and which navigation shell is hosted, and both shells receive the
 * same values and callbacks.
 */
package uz.clubtime

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.context.startKoin
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.di.appModule
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.presentation.navigation.AppNavigation

/**
 * Desktop program. Arguments: `--phone` hosts the phone layout in a phone-sized window;
 * `--open station:<id>|rentals|paywall[:<promo>]` hands a deep link over; `-Dkey=value` sets a
 * system property (for starts through Maven).
 */
fun main(args: Array<String>) {
    // The key is the text between "-D" and the first '=', and the value is everything after that
    // '=', so "-Da=b=c" sets a to "b=c". This runs before anything is taken from Koin, so code
    // that reads these properties, such as clubHome(), sees them from the start.
    args.filter { it.startsWith("-D") && '=' in it }
        .forEach { System.setProperty(it.substring(2).substringBefore('='), it.substringAfter('=')) }
    val koin = startKoin { modules(appModule) }.koin
    val prefs = koin.get<AppPreferences>()
    val auth = koin.get<AuthRepository>()
    // The bus keeps the link in state flows, so the shells still see it when they start collecting
    // after the window opens.
    openDeepLink(args, koin.get())
    val phone = "--phone" in args
    application {
        var language by remember { mutableStateOf(prefs.language) }
        var theme by remember { mutableStateOf(prefs.theme) }
        val scope = rememberCoroutineScope()
        // Setting the state recomposes the window with the new strings, and the prefs write keeps
        // the choice for the next start; the push runs off the UI thread.
        val onLanguage: (AppLanguage) -> Unit = { l ->
            language = l; prefs.language = l
            scope.launch(Dispatchers.IO) { pushLanguage(auth, l, prefs) }
        }
        val onTheme: (ThemeMode) -> Unit = { m ->
            theme = m; prefs.theme = m
            scope.launch(Dispatchers.IO) { pushTheme(auth, prefs, m) }
        }
        // Logout clears the club session and closes the program.
        val onLogout: (Boolean) -> Unit = { listOf("clubName", "role").forEach { prefs.set(it, null) }; exitApplication() }
        // Strings are rebuilt from the current language on each recomposition, so the window title
        // follows a language change.
        val strings = Strings.of(language)
        val size = if (phone) DpSize(400.dp, 800.dp) else DpSize(1280.dp, 800.dp)
        Window(onCloseRequest = ::exitApplication, title = strings.appTitle, state = rememberWindowState(size = size)) {
            AppTheme(theme) {
                CompositionLocalProvider(LocalStrings provides strings) {
                    // The true passed to both shells is showLogout.
                    if (phone) AppNavigation(language, theme, onLanguage, onTheme, true, onLogout)
                    else DesktopNavigation(ShellArgs(language, theme, onLanguage, onTheme, true, onLogout))
                }
            }
        }
    }
}

/** Feeds `--open station:<id>`, `--open rentals` or `--open paywall[:<promo>]` to the bus. */
fun openDeepLink(args: Array<String>, bus: DeepLinkBus) {
    val i = args.indexOf("--open")
    // When "--open" is absent, i is -1 and getOrNull(0) would return the first argument, so
    // takeIf(i >= 0) is what turns that case into a return. A trailing "--open" with nothing after
    // it also returns.
    val link = args.getOrNull(i + 1)?.takeIf { i >= 0 } ?: return
    when {
        link.startsWith("station:") -> bus.openStation(link.removePrefix("station:"))
        link == "rentals" -> bus.openRentals()
        // "paywall" and "paywall:" pass null, "paywall:SUMMER" passes "SUMMER", and "station:42"
        // opens station "42". Any other text matches no branch and is ignored.
        link.startsWith("paywall") -> bus.openPaywall(link.substringAfter(':', "").ifBlank { null })
    }
}
