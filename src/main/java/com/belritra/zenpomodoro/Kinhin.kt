/*
 * Draws a walking figure on a Compose Canvas whose horizontal position follows progress and whose
 * stride animates only while running. KinhinView keeps a millisecond clock advanced by a
 * coroutine, turns it into a step phase, and calls the drawing helpers in order: ground, trail,
 * then walker, so the walker paints on top. The walker is assembled from several paths merged into
 * one silhouette and filled once, then a stroked drape is drawn over it. Colors come from
 * LocalZen.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin

/** Minimal vector monk walking along a line as progress advances. */
@Composable
fun KinhinView(progress: Float, running: Boolean, width: Int = 190, height: Int = 268) {
    val zen = LocalZen.current
    // The clock survives recomposition; because the effect is keyed on running, toggling it
    // restarts or ends the loop, and the clock keeps its last value while stopped.
    val clock = remember { mutableLongStateOf(0L) }
    LaunchedEffect(running) {
        while (running) {
            delay(80)
            // Adds a fixed 80 ms per tick instead of measuring elapsed time, so late ticks slow
            // the animation.
            clock.longValue += 80
        }
    }
    Canvas(Modifier.width(width.dp).height(height.dp)) {
        val t = clock.longValue / 1000.0
        val groundY = size.height * 0.74f
        val inset = 30.dp.toPx()
        val span = size.width - inset * 2
        // Example with the default width: 190dp minus 2×30dp inset gives a 130dp span, so progress
        // 0.5 puts the walker at 95dp. Progress outside 0..1 is clamped to the ends.
        val x = inset + span * progress.coerceIn(0f, 1f)

        drawGround(zen, groundY)
        drawTrail(zen, inset, x, groundY)
        // One stride cycle lasts 4 seconds, so t = 5 s gives step 0.25. While stopped, the pose is
        // held at phase 0.3.
        val step = if (running) (t / 4.0) % 1.0 else 0.3
        drawWalker(zen, x, groundY, step)
    }
}

/** Faint hairline ground behind the walker's path. */
private fun DrawScope.drawGround(zen: ZenColors, y: Float) {
    val pad = 16.dp.toPx()
    val brush = Brush.horizontalGradient(
        listOf(zen.hairline.copy(alpha = 0f), zen.hairline.copy(alpha = 0.7f),
            zen.hairline.copy(alpha = 0.7f), zen.hairline.copy(alpha = 0f)),
    )
    drawLine(brush, Offset(pad, y), Offset(size.width - pad, y),
        strokeWidth = 0.8.dp.toPx(), cap = StrokeCap.Round)
}

/** Ink trail fading in from the start to the walker's position. */
private fun DrawScope.drawTrail(zen: ZenColors, from: Float, to: Float, y: Float) {
    // Skips the trail when it would be 2dp or shorter, as at progress 0.
    if (to <= from + 2.dp.toPx()) return
    val brush = Brush.horizontalGradient(
        0f to zen.ink.copy(alpha = 0f),
        1f to zen.ink.copy(alpha = 0.28f),
        startX = from, endX = to,
    )
    drawLine(brush, Offset(from, y), Offset(to, y),
        strokeWidth = 1.4.dp.toPx(), cap = StrokeCap.Round)
}

/** The walker: gown silhouette with bob + small opposing-foot stride + kesa shoulder fold. */
private fun DrawScope.drawWalker(zen: ZenColors, x: Float, groundY: Float, step: Double) {
    // Bob runs from -1 to 1 over one step. Because base uses its absolute value, the body rises
    // twice per cycle.
    val bob = sin(step * Math.PI * 2).toFloat()
    val u = 1.dp.toPx() // px per design unit
    // Body bob rides on the "bottom" (feet) anchor.
    val base = groundY - abs(bob) * u

    // cx / by: offsets in design units from x and from the bobbing base
    fun cx(u: Float, dx: Double) = x + dx.toFloat() * u
    // Negative dy values place points above the base, since screen y grows downward.
    fun by(u: Float, dy: Double) = base + dy.toFloat() * u

    val headR = 6.6f * u
    val headCx = cx(u, 5.0); val headCy = by(u, -62.5)

    val shoulderY = by(u, -54.0)
    val hemY = by(u, -3.5)
    val gown = Path().apply {
        moveTo(cx(u, -4.0), shoulderY)
        quadraticTo(cx(u, 1.0), shoulderY - 3f * u, cx(u, 6.0), shoulderY)            // neck
        cubicTo(cx(u, 10.0), shoulderY + 6f * u, cx(u, 10.5), hemY - 20 * u, cx(u, 10.0), hemY) // fore hem
        // The hem's trailing corner moves opposite to bob, so the gown sways with the stride.
        quadraticTo(cx(u, 1.0), hemY + 2f * u, cx(u, -8.0) - bob * u, hemY + 0.5f * u) // hem sweep
        cubicTo(cx(u, -8.0), hemY - 22 * u, cx(u, -8.5), shoulderY + 8f * u, cx(u, -4.0), shoulderY) // back
        close()
    }
    val sleeve = Path().apply {
        moveTo(cx(u, -1.0), shoulderY + 6f * u)
        cubicTo(cx(u, 4.0), shoulderY + 10f * u, cx(u, 11.0), shoulderY + 11f * u, cx(u, 15.0), shoulderY + 14f * u)
        cubicTo(cx(u, 15.5), shoulderY + 20f * u, cx(u, 13.0), shoulderY + 30f * u, cx(u, 10.0), shoulderY + 32f * u)
        quadraticTo(cx(u, 5.0), shoulderY + 31f * u, cx(u, 1.0), shoulderY + 25f * u)
        quadraticTo(cx(u, -3.0), shoulderY + 15f * u, cx(u, -1.0), shoulderY + 6f * u)
        close()
    }
    val head = Path().apply {
        addOval(Rect(Offset(headCx, headCy), headR))
    }
    val neck = Path().apply {
        addRoundRect(RoundRect(Rect(cx(u, 0.0), headCy + 2 * u, cx(u, 6.5), shoulderY + 2 * u), CornerRadius(2 * u)))
    }
    // Join hands at chest.
    val hands = Path().apply {
        val r = Rect(cx(u, 11.0), shoulderY + 11f * u, cx(u, 15.5), shoulderY + 15f * u)
        addOval(r)
    }
    // Small opposing strides.
    val frontFoot = cx(u, 2.0) + bob * 4 * u
    val backFoot = cx(u, -6.0) - bob * 4 * u
    val feet = Path().apply {
        addRoundRect(RoundRect(Rect(frontFoot, base - 3 * u, frontFoot + 7 * u, base), CornerRadius(1.5f * u)))
        addRoundRect(RoundRect(Rect(backFoot, base - 3 * u, backFoot + 7 * u, base), CornerRadius(1.5f * u)))
    }

    // All parts are unioned into the gown so the fill is drawn once. Drawing each path separately
    // with a translucent ink would make their overlaps darker.
    val silhouette = listOf(sleeve, head, neck, hands, feet).fold(gown) {
        acc, p -> Path.combine(PathOperation.Union, acc, p)
    }
    // The gradient runs from shoulder to hem, so the top of the figure is more opaque than the
    // bottom.
    drawPath(silhouette, Brush.verticalGradient(
        colors = listOf(zen.ink.copy(alpha = 0.88f), zen.ink.copy(alpha = 0.66f)),
        startY = shoulderY, endY = hemY,
    ))
    // Kesa drape hint.
    val kesa = Path().apply {
        moveTo(cx(u, 2.0), shoulderY - 1f * u)
        quadraticTo(cx(u, -5.0), shoulderY + 8f * u, cx(u, -7.0), shoulderY + 24f * u)
        // This second moveTo splits the drape into two separate strokes with no segment joining
        // them.
        moveTo(cx(u, -7.5), shoulderY + 34f * u)
        quadraticTo(cx(u, 1.0), shoulderY + 38f * u, cx(u, 9.5), shoulderY + 38f * u)
    }
    // Draws a light paper-colored line over the ink fill as a fold highlight.
    drawPath(kesa, zen.paper.copy(alpha = 0.4f), style = Stroke(width = 0.9f * u))
}
