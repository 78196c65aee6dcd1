/*
 * Defines a light and a dark Zen palette and applies one of them app-wide. ZenTheme chooses the
 * palette and maps its colors onto a Material3 color scheme. It then exposes the raw palette
 * through LocalZen and the scheme through MaterialTheme to the same content. Composables can
 * therefore read Zen colors directly or use standard Material roles, and both agree.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must follow the ZenColors constructor parameters.
 */
private val lightZen = ZenColors(
    Color(0xFFF3EFE7),
    Color(0xFFFAF7F1),
    Color(0xFF231F1B),
    Color(0xFFC7C0B2),
    Color(0xFF596B4E),
    Color(0xFFB03A2B),
    Color(0xFF3D566B),
)

private val darkZen = ZenColors(
    Color(0xFF16181B),
    Color(0xFF1F2226),
    Color(0xFFEAE6DE),
    Color(0xFF3A3F45),
    Color(0xFFA3B795),
    Color(0xFFE07A63),
    Color(0xFF94ADC1),
)

/**
 * Static local: reading it outside ZenTheme yields the light palette, and a change of provided
 * value recomposes the whole subtree rather than only its readers.
 */
val LocalZen = staticCompositionLocalOf { lightZen }

/**
 * Zen 配色を LocalZen で提供し、対応する Material3 ColorScheme も合わせて適用する。
 */
@Composable
fun ZenTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val z = if (dark) darkZen else lightZen
    // Both branches set the same roles from the palette; the chosen builder only decides the
    // library defaults for roles left out here, such as secondary or error.
    val scheme = if (dark) {
        darkColorScheme(
            primary = z.vermilion,
            primaryContainer = z.paperRaised,
            onPrimaryContainer = z.ink,
            secondaryContainer = z.paperRaised,
            onSecondaryContainer = z.ink,
            background = z.paper,
            onBackground = z.ink,
            surface = z.paperRaised,
            onSurface = z.ink,
            surfaceVariant = z.paperRaised,
            onSurfaceVariant = z.inkSoft,
            outline = z.hairline,
            surfaceBright = z.paperRaised,
            surfaceDim = z.paper,
            surfaceContainer = z.paper,
            surfaceContainerHigh = z.paper,
            surfaceContainerHighest = z.paper,
            surfaceContainerLow = z.paperRaised,
            surfaceContainerLowest = z.paperRaised,
        )
    } else {
        lightColorScheme(
            primary = z.vermilion,
            primaryContainer = z.paperRaised,
            onPrimaryContainer = z.ink,
            secondaryContainer = z.paperRaised,
            onSecondaryContainer = z.ink,
            background = z.paper,
            onBackground = z.ink,
            surface = z.paperRaised,
            onSurface = z.ink,
            surfaceVariant = z.paperRaised,
            onSurfaceVariant = z.inkSoft,
            outline = z.hairline,
            surfaceBright = z.paperRaised,
            surfaceDim = z.paper,
            surfaceContainer = z.paper,
            surfaceContainerHigh = z.paper,
            surfaceContainerHighest = z.paper,
            surfaceContainerLow = z.paperRaised,
            surfaceContainerLowest = z.paperRaised,
        )
    }
    // LocalZen is provided around MaterialTheme so content sees the palette and the matching
    // scheme together.
    CompositionLocalProvider(LocalZen provides z) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
