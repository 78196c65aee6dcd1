/*
 * Draws an incense stick that burns from its top down as progress goes from 0 to 1. IncenseView
 * keeps a millisecond clock that advances only while running and turns it into seconds. Each frame
 * it works out the stick geometry, then paints ash, unburnt stick, holder, ash pile, smoke and
 * ember in that order, so later layers cover earlier ones. All colours come from the ZenColors
 * read from LocalZen, and the swaying shapes use the elapsed seconds as their phase.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

/** タイマーの進行に合わせて燃えていくお線香の演出。 */
@Composable
fun IncenseView(
    progress: Float,
    running: Boolean,
    width: Int = 190,
    height: Int = 268,
) {
    val colors = LocalZen.current
    // The clock survives recomposition and is not reset when running stops, so the sway and smoke
    // resume from their last phase instead of jumping back.
    var time by remember { mutableLongStateOf(0L) }

    // Changing running relaunches the effect. A relaunch with false exits at once, which freezes
    // the clock, and each write to time triggers a redraw of the Canvas.
    LaunchedEffect(running) {
        while (running) {
            delay(50)
            time += 50
        }
    }

    Canvas(Modifier.width(width.dp).height(height.dp)) {
        val elapsed = time / 1_000.0
        val holderHeight = 16.dp.toPx()
        val holderTop = size.height - holderHeight
        val stickTopY = 56.dp.toPx()
        val stickBottomY = holderTop - 1.dp.toPx()
        val stickLength = stickBottomY - stickTopY
        val centerX = size.width / 2f
        // Progress outside 0..1 is clamped, so the ember stays on the stick. For example, progress
        // 0.5 with a 180px stick puts emberY 90px below stickTopY.
        val burnProgress = progress.coerceIn(0f, 1f)
        val emberY = stickTopY + stickLength * burnProgress
        val stickWidth = 3.4.dp.toPx()

        // The ash runs from the stick top to the ember and the unburnt stick from the ember to the
        // holder, so together they always span the same length.
        drawAshStick(colors, centerX, stickTopY, emberY, stickWidth, elapsed)
        drawStick(colors, centerX, emberY, stickBottomY, stickWidth)
        drawHolder(colors, centerX, holderTop, holderHeight, size.width * 0.42f)
        drawAshPile(colors, centerX, holderTop + 1.dp.toPx(), progress)
        // The smoke height is capped at 108dp, and also at the ember's distance from the canvas
        // top minus 2dp, so the plume never leaves the canvas.
        drawSmoke(colors, centerX, emberY, elapsed, minOf(emberY - 2.dp.toPx(), 108.dp.toPx()), running)
        // The ember is drawn last so it sits over the smoke and the cut end of the stick.
        drawEmber(colors, centerX, emberY, elapsed, running)
    }
}

private fun DrawScope.drawStick(
    colors: ZenColors,
    centerX: Float,
    topY: Float,
    bottomY: Float,
    stickWidth: Float,
) {
    // At progress 1 the ember reaches the bottom and no unburnt stick remains, so nothing is
    // drawn.
    if (bottomY <= topY) return
    val stickPath = Path().apply {
        addRoundRect(
            RoundRect(
                rect = Rect(
                    left = centerX - stickWidth / 2f,
                    top = topY,
                    right = centerX + stickWidth / 2f,
                    bottom = bottomY,
                ),
                cornerRadius = CornerRadius(stickWidth / 2f),
            ),
        )
    }
    drawPath(
        path = stickPath,
        brush = Brush.horizontalGradient(
            colors = listOf(colors.ink.copy(alpha = 0.85f), colors.ink.copy(alpha = 0.62f)),
            startX = centerX - stickWidth / 2f,
            endX = centerX + stickWidth / 2f,
        ),
    )
}

private fun DrawScope.drawAshStick(
    colors: ZenColors,
    centerX: Float,
    topY: Float,
    bottomY: Float,
    stickWidth: Float,
    elapsed: Double,
) {
    // Skips the ash while the burnt length is at most 1px, which is the case near progress 0.
    if (bottomY <= topY + 1) return
    val ashPath = Path()
    val steps = 24

    for (index in 0..steps) {
        val fraction = index.toDouble() / steps
        val y = topY + (bottomY - topY) * fraction.toFloat()
        // The sway is 2.6dp at the top and shrinks linearly to zero at the ember, so the ash stays
        // attached. The 0.12 factor makes it drift slowly.
        val sway = (sin(fraction * 2.4 + elapsed * 0.12) * 2.6 * (1.0 - fraction)).toFloat() * density
        val x = centerX + sway
        if (index == 0) ashPath.moveTo(x, y) else ashPath.lineTo(x, y)
    }

    drawPath(
        path = ashPath,
        color = colors.ink.copy(alpha = 0.17f),
        style = Stroke(width = stickWidth * 0.58f, cap = StrokeCap.Round),
    )
}

private fun DrawScope.drawEmber(
    colors: ZenColors,
    centerX: Float,
    emberY: Float,
    elapsed: Double,
    running: Boolean,
) {
    // While running, the pulse swings between 0.64 and 1.0. When paused it is fixed at 0.5, which
    // gives a glow alpha of 0.25 and a core alpha of 0.775.
    val pulse = if (running) 0.82 + 0.18 * sin(elapsed * 1.6) else 0.5
    val glowRadius = 7.dp.toPx()

    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(colors.vermilion.copy(alpha = (0.50 * pulse).toFloat()), Color.Transparent),
            center = Offset(centerX, emberY),
            radius = glowRadius,
        ),
        radius = glowRadius,
        center = Offset(centerX, emberY),
    )

    drawCircle(
        color = colors.vermilion.copy(alpha = (0.55 + 0.45 * pulse).toFloat()),
        radius = 2.1.dp.toPx(),
        center = Offset(centerX, emberY),
    )
}

private fun DrawScope.drawSmoke(
    colors: ZenColors,
    centerX: Float,
    emberY: Float,
    elapsed: Double,
    maxHeight: Float,
    running: Boolean,
) {
    // No smoke is drawn when there is 12dp or less of room, for example when the ember is near the
    // canvas top.
    if (maxHeight <= 12.dp.toPx()) return

    // There are two strands. The second is phase-shifted by 2.3 radians and sits 1.5dp to the
    // right.
    listOf(0.0, 2.3).forEachIndexed { smokeIndex, phase ->
        val smokePath = Path()
        val steps = 34

        for (index in 0..steps) {
            val fraction = index.toDouble() / steps
            val y = emberY - fraction.toFloat() * maxHeight
            // The amplitude grows from 2.5 to 15.5 with height. It is multiplied by fraction again
            // below, so the offset is zero at the ember. Subtracting elapsed makes the waves
            // travel upward.
            val motion = sin(fraction * 3.4 - elapsed * 0.55 + phase) * (2.5 + 13 * fraction)
            val x = centerX + (motion * fraction).toFloat() * density + smokeIndex * 1.5f * density

            if (index == 0) smokePath.moveTo(x, y) else smokePath.lineTo(x, y)
        }

        // The stroke fades to transparent at the top of the plume and is much fainter when paused.
        drawPath(
            path = smokePath,
            brush = Brush.verticalGradient(
                colors = listOf(
                    colors.inkFaint.copy(alpha = if (running) 0.45f else 0.12f),
                    Color.Transparent,
                ),
                startY = emberY,
                endY = emberY - maxHeight,
            ),
            style = Stroke(width = 1f, cap = StrokeCap.Round),
        )
    }
}

private fun DrawScope.drawHolder(
    colors: ZenColors,
    centerX: Float,
    topY: Float,
    holderHeight: Float,
    topWidth: Float,
) {
    val holderPath = Path().apply {
        moveTo(centerX - topWidth / 2f, topY)
        lineTo(centerX + topWidth / 2f, topY)
        // The two curves pull the bowl's sides inward toward a single bottom point under the
        // centre.
        quadraticTo(centerX + topWidth / 2.6f, topY + holderHeight, centerX, topY + holderHeight)
        quadraticTo(centerX - topWidth / 2.6f, topY + holderHeight, centerX - topWidth / 2f, topY)
        close()
    }

    drawPath(
        path = holderPath,
        brush = Brush.verticalGradient(
            colors = listOf(colors.ink.copy(alpha = 0.70f), colors.ink.copy(alpha = 0.46f)),
            startY = topY,
            endY = topY + holderHeight,
        ),
    )

    val lipHeight = 3.dp.toPx()
    // The lip oval is 6dp tall and centred on topY. It is drawn after the stick and covers its
    // base, which ends 1dp above topY.
    val lipRect = Rect(
        left = centerX - topWidth / 2f,
        top = topY - lipHeight,
        right = centerX + topWidth / 2f,
        bottom = topY + lipHeight,
    )

    drawOval(color = colors.paperRaised, topLeft = lipRect.topLeft, size = lipRect.size)
    drawOval(
        color = colors.ink.copy(alpha = 0.55f),
        topLeft = lipRect.topLeft,
        size = lipRect.size,
        style = Stroke(width = 1.dp.toPx()),
    )
}

private fun DrawScope.drawAshPile(
    colors: ZenColors,
    centerX: Float,
    baseY: Float,
    progress: Float,
) {
    val amount = progress.coerceIn(0f, 1f)
    // No pile appears until progress passes 2%.
    if (amount <= 0.02f) return

    // The pile grows from 10 to 32dp wide and from 1.5 to 6.5dp high. At progress 0.5 it is 21dp
    // by 4dp. The oval is twice that height and centred on baseY, so its upper half shows as a
    // mound.
    val width = (10 + 22 * amount) * density
    val height = (1.5f + 5f * amount) * density

    drawOval(
        color = colors.inkGhost.copy(alpha = 0.85f),
        topLeft = Offset(centerX - width / 2f, baseY - height),
        size = Size(width, height * 2f),
    )
}
