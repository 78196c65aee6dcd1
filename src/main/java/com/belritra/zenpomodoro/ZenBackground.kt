package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The paper ground: a solid fill, a soft light gathered high-center, and a faint
 * ink wash toward the lower half — drawn with gradients only (no bitmap, no
 * shader), in one canvas pass.
 */
@Composable
fun ZenBackground() {
    // Read here because a composition local can't be read inside the draw lambda, which is not
    // composable.
    val zen = LocalZen.current
    // Order matters: both gradients fade to transparent and only tint what lies beneath, so the
    // solid fill must be drawn first.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Solid ground first
        drawRect(color = zen.paper)

        // Light gathering near the top
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(zen.paperRaised.copy(alpha = 0.9f), Color.Transparent),
                center = Offset(size.width * 0.5f, size.height * 0.08f),
                radius = 420.dp.toPx()
            )
        )
        // Faint ink wash over the lower half
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, zen.ink.copy(alpha = 0.045f)),
                startY = size.height * 0.5f,
                endY = size.height
            )
        )
    }
}
