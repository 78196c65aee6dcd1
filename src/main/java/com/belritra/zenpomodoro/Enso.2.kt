package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A single enso drawn in ink, fading along a diagonal gradient. */
@Composable
fun EnsoMark(size: Int = 56, dot: Color? = null) {
    val zen = LocalZen.current
    Canvas(Modifier.size(size.dp)) {
        // this.size is the canvas size in pixels; the size parameter above is the width in dp.
        val path = Enso.path(this.size.width, this.size.height)
        drawPath(
            path,
            Brush.linearGradient(listOf(zen.ink.copy(alpha = 0.92f), zen.ink.copy(alpha = 0.62f)), Offset.Zero, Offset(this.size.width, this.size.height))
        )
        // Optional small dot above the center, drawn only when a color is given.
        dot?.let {
            val d = this.size.minDimension
            // Dot radius is 3.75% of the shorter side, raised about 0.37 of it above center. At
            // 56dp: radius 2.1dp, raised about 20.7dp.
            drawCircle(it, d * 0.075f / 2, center = Offset(this.size.width / 2, this.size.height / 2 - d * 0.43f * 0.86f))
        }
    }
}
