package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uz.clubtime.core.theme.AppTheme

// Full-screen wrapper that paints the themed background and shows the content as a desk page.
@Composable private fun OpaquePage(content: @Composable () -> Unit) {
    // fillMaxSize comes before background, so the fill covers the whole screen and hides anything
    // drawn beneath.
    Box(Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        DeskPage { content() }
    }
}

// Full-screen wrapper that paints the themed background and draws the content on top.
@Composable private fun Opaque(content: @Composable () -> Unit) {
    // Unlike OpaquePage, the content is not wrapped in DeskPage.
    Box(Modifier.fillMaxSize().background(AppTheme.colors.bg)) { content() }
}
