/*
 * Turns a ThemeMode into one of two colour palettes and provides it to content in two ways. The
 * named colours that screens read through AppTheme.colors come from LocalAppColors, and a Material
 * 3 colour scheme is built from the same palette. SYSTEM follows the platform's dark setting at
 * composition time.
 */
package uz.clubtime.core.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

enum class ThemeMode { LIGHT, DARK, SYSTEM }

/** The colours the screens name. */
data class AppColorPalette(
    val bg: Color,
    val surface: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val hairline1: Color,
    val free: Color,
    val busy: Color,
    val approaching: Color,
    val danger: Color,
)

val LightPalette = AppColorPalette(
    bg = Color(0xFFF4F5F7), surface = Color.White, text = Color(0xFF15181D), muted = Color(0xFF68707C),
    accent = Color(0xFF2F6FED), onAccent = Color.White, hairline1 = Color(0xFFDDE1E6),
    free = Color(0xFF1E9E5A), busy = Color(0xFFD6453D), approaching = Color(0xFFE09A1B), danger = Color(0xFFC62828),
)

val DarkPalette = AppColorPalette(
    bg = Color(0xFF111418), surface = Color(0xFF1B1F25), text = Color(0xFFECEFF3), muted = Color(0xFF9AA3AF),
    accent = Color(0xFF6C9BFF), onAccent = Color(0xFF0B1020), hairline1 = Color(0xFF2C323A),
    free = Color(0xFF43C07E), busy = Color(0xFFFF6B61), approaching = Color(0xFFFFB547), danger = Color(0xFFFF5252),
)

/**
 * Outside an AppTheme call, AppTheme.colors reads the light palette.
 */
val LocalAppColors = staticCompositionLocalOf { LightPalette }

object AppTheme {
    val colors: AppColorPalette
        @Composable get() = LocalAppColors.current
}

@Composable
fun AppTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val p = if (dark) DarkPalette else LightPalette
    // Starts from the stock light or dark scheme, so roles not set here keep their Material
    // defaults. The free, busy and approaching colours have no Material role and are reachable
    // only through AppTheme.colors.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = p.accent, onPrimary = p.onAccent, background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text, surfaceVariant = p.bg, onSurfaceVariant = p.muted,
        outline = p.hairline1, error = p.danger,
    )
    // The palette provider wraps MaterialTheme, so content sees the named colours and the Material
    // scheme from the same mode.
    CompositionLocalProvider(LocalAppColors provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
