/*
 * Builds the app's only Material colour scheme from the palette and wraps content in it, so every
 * Material component under MyApplicationTheme draws with the dark wood-and-gold colours.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 深色拟物配色：木色底、金色强调，供 Material 组件（对话框、输入框、按钮）取色。 */
private val DarkColorScheme = darkColorScheme(
    primary = GoldPrimary,
    onPrimary = Color(0xFF1E1400),
    primaryContainer = GoldDark,
    onPrimaryContainer = GoldLight,
    secondary = GoldLight,
    onSecondary = Color(0xFF1E1400),
    background = CanvasDark,
    onBackground = TextPrimary,
    surface = CanvasSurface,
    onSurface = TextPrimary,
    surfaceVariant = CardSurfaceElevated,
    onSurfaceVariant = TextSecondary,
    surfaceContainer = CardSurface,
    surfaceContainerHigh = CardSurface,
    surfaceContainerHighest = CardSurfaceElevated,
    error = StatusError,
    onError = Color.Black,
    outline = GoldDark,
    outlineVariant = dividerDark
)

/**
 * Has no light or dynamic variant: the same dark scheme applies whatever the system setting is.
 * The tests wrap AppNavGraph in it.
 */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
