/*
 * Defines one fixed light color scheme and a composable that wraps content in MaterialTheme with
 * it, so descendants read these colors from MaterialTheme.colorScheme.
 */
package com.solletec.companion.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not given here keep the lightColorScheme defaults, and there is no dark variant, so system
 * dark mode leaves these colors unchanged.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0B3D91),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FA),
    onPrimaryContainer = Color(0xFF0B2E6B),
    secondary = Color(0xFFC9971C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFCEDC7),
    onSecondaryContainer = Color(0xFF4A3800),
    tertiary = Color(0xFF1E4FA3),
    background = Color.White,
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFEDF0F6),
    onSurfaceVariant = Color(0xFF44474F),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB6CBEF),
)

@Composable
fun ReviewerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
