package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** A progress ring: a faint ground circle, a moss arc and a vermilion dot at the arc's end. */
@Composable
internal fun RingView(progress: Float, running: Boolean, size: Int = 220) {
    val colors = LocalZen.current
    Canvas(Modifier.size(size.dp)) {
        val strokePx = 3.dp.toPx()
        val inset = 8.dp.toPx()
        // The ring fits the smaller side less an inset on each edge, so the stroke isn't clipped
        // at the canvas border.
        val arcSize = this.size.minDimension - inset * 2
        val topLeft = Offset(inset, inset)

        // ground: a whole faint ring, ink-ghost
        drawArc(
            color = colors.inkGhost,
            startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = topLeft, size = Size(arcSize, arcSize),
            style = Stroke(width = strokePx),
        )

        // moss arc from 12 o'clock, sweeping clockwise with progress
        val sweep = 360f * progress.coerceIn(0.0001f, 1f)
        // The sweep stays above zero and at most one full turn.
        drawArc(
            color = colors.moss,
            startAngle = -90f, sweepAngle = sweep, useCenter = false,
            topLeft = topLeft, size = Size(arcSize, arcSize),
            style = Stroke(width = strokePx + 0.5f, cap = StrokeCap.Round),
        )

        // vermilion dot at the arc's end, dimmed while not running
        val a = Math.toRadians((progress * 360f - 90f).toDouble())
        val r = arcSize / 2f
        // The canvas is square, so its centre is also the arc's centre.
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        // The angle uses unclamped progress. At 0.25 it is 0°, which puts the dot at (cx + r, cy),
        // three o'clock.
        val tip = Offset(
            cx + r * cos(a).toFloat(),
            cy + r * sin(a).toFloat(),
        )
        drawCircle(colors.vermilion.copy(alpha = if (running) 1f else 0.5f), radius = 3.dp.toPx(), center = tip)
    }
}
