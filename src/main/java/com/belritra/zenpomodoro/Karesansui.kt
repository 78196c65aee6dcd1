package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The rock garden, seen from above on a plane flattened in the y direction:
 * rock outlines and the elliptical exclusion zones around them.
 */
object Karesansui {

    /** One rock: `cx` and `cy` as fractions of the canvas width and height,
     *  `radius` in [unit]s; `offset` shifts it horizontally in [unit]s;
     *  `ripples` marks the rocks that carry ripple rings. */
    data class Stone(
        val cx: Float,
        val cy: Float,
        val radius: Float,
        val seed: Double,
        val ripples: Boolean,
        val offset: Float = 0f
    )

    /** The rocks of the garden. */
    val stones = listOf(
        Stone(0.33f, 0.58f, 0.072f, 0.0, true),
        Stone(0.33f, 0.74f, 0.040f, 1.7, false, offset = 0.12f),
        Stone(0.72f, 0.52f, 0.030f, 3.1, true)
    )

    /** Ripple ring sizes, as multiples of a rock's radius. */
    val rippleScales = listOf(1.7f, 2.4f, 3.2f)

    /** Used by [unit]: the design unit is the smaller of the width and the
     *  height times this factor. */
    const val HEIGHT_TO_WIDTH = 5.0f

    /** How much the rock garden is flattened in the y direction; the
     *  exclusion zones use the same factor. */
    const val FLATTEN = 0.58f

    /**
     * With a 1000×100 rect, unit is min(500, 1000) = 500.
     */
    fun unit(rect: Rect): Float = min(rect.height * HEIGHT_TO_WIDTH, rect.width)

    /** Center of a rock in absolute pixels. */
    fun center(stone: Stone, rect: Rect): Offset = Offset(
        rect.left + stone.cx * rect.width + stone.offset * unit(rect),
        rect.top + stone.cy * rect.height
    )

    fun stonePath(stone: Stone, rect: Rect): Path {
        val c = center(stone, rect)
        val cx = c.x; val cy = c.y
        val r = stone.radius * unit(rect)
        // The bottom is cut flat at 0.52 of the radius below the center.
        val bottom = cy + r * 0.52f
        val path = Path()
        // The loop runs 0..n inclusive, so the last point repeats the first at t = 2π.
        val n = 120
        for (i in 0..n) {
            val t = i.toDouble() / n * 2 * PI
            // The edge wobbles with two low harmonics.
            val wobble = 1.0 + 0.11 * sin(2 * t + stone.seed) +
                         0.06 * sin(3 * t + stone.seed * 1.9)
            val rr = r * wobble.toFloat()
            val x = cx + rr * 1.12f * cos(t).toFloat()
            // Clamping, not skipping, keeps every point, so the outline runs straight along the
            // cut.
            val y = (cy + rr * 0.82f * sin(t).toFloat()).coerceAtMost(bottom)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        return path
    }

    /** The elliptical exclusion zone around the stone, reaching beyond its
     *  outermost ripple and flattened by [FLATTEN]. Returned as center plus
     *  rx/ry. */
    fun exclusion(stone: Stone, rect: Rect): Triple<Offset, Float, Float> {
        val c = center(stone, rect)
        // With ripples, reach is 3.2 × 1.14 = 3.648 radii; without, 1.25 × 1.14 = 1.425.
        val reach = (if (stone.ripples) rippleScales.last() else 1.25f) * 1.14f
        val rx = stone.radius * unit(rect) * reach
        return Triple(c, rx, rx * FLATTEN)
    }
}

/** 抽象的な枯山水：砂目・波紋・石と、右下の朱の印 */
@Composable
fun KaresansuiView(height: Int = 104, seal: Boolean = true) {
    val zen = LocalZen.current
    Box(Modifier.fillMaxWidth().height(height.dp), contentAlignment = Alignment.BottomEnd) {
        Canvas(Modifier.fillMaxWidth().height(height.dp)) {
            val rect = Rect(Offset.Zero, size)
            // 広がる波紋と砂目。砂目は石の上をなぞらず、綺麗に途切れる
            drawSand(rect, zen.ink.copy(alpha = 0.30f))
            // 石
            for (stone in Karesansui.stones) {
                val path = Karesansui.stonePath(stone, rect)
                drawPath(path, zen.ink.copy(alpha = 0.62f))
                // The outline is drawn after the fill so it stays visible on top.
                drawPath(path, zen.ink.copy(alpha = 0.30f), style = Stroke(width = 1f))
            }
        }
        if (seal) {
            // 右下に朱の印
            Text(
                text = "禅", color = Color.White, fontSize = zenPt(9f),
                modifier = Modifier.padding(end = 2.dp, bottom = 6.dp)
                    .background(zen.vermilion)
                    .padding(horizontal = 3.dp, vertical = 1.dp),
            )
        }
    }
}

// 石に同心円の波紋、地に砂目を描く。砂目は石の外形（exclusion）で途切れる
private fun DrawScope.drawSand(rect: Rect, color: Color, lines: Int = 9) {
    val stroke = Stroke(width = 0.9f, cap = StrokeCap.Round)
    val exclusions = Karesansui.stones.map { Karesansui.exclusion(it, rect) }

    // 石のまわりに広がる波紋
    for (stone in Karesansui.stones) {
        if (!stone.ripples) continue
        val center = Karesansui.center(stone, rect)
        val base = stone.radius * Karesansui.unit(rect)
        for (mult in Karesansui.rippleScales) {
            val rx = base * mult
            // Ripples are flattened to 0.58 of their width so they read as lying on the ground.
            val ry = rx * Karesansui.FLATTEN
            Rect(
                center.x - rx, center.y - ry,
                center.x + rx, center.y + ry,
            ).let { w -> drawPath(Path().apply { addOval(w) }, color, style = stroke) }
        }
    }

    // 地の砂目：石の外形で途切れる緩い波線
    val step = (rect.bottom - rect.top) / (lines + 1)
    // Lines sit at step × 1 to step × lines, never on the top or bottom edge; 104 px and 9 lines
    // give a 10.4 px spacing.
    for (line in 1..lines) {
        val baseY = rect.top + step * line
        var path: Path? = null
        var x = rect.left
        while (x <= rect.right) {
            // Wave amplitude is 1.2% of the height (104 px gives about 1.25 px); each line's phase
            // is shifted by 0.8 rad so the lines don't run parallel.
            val y = baseY + (rect.bottom - rect.top) * 0.012f *
                sin((x / (rect.right - rect.left)) * 5.2 + line * 0.8).toFloat()
            val blocked = exclusions.any { (center, rx, ry) ->
                val dx = (x - center.x) / rx
                val dy = (y - center.y) / ry
                dx * dx + dy * dy < 1f
            }
            // Entering a stone flushes the open segment and starts fresh, so the sand line breaks
            // at the stone instead of bridging it.
            if (blocked) {
                path?.let { drawPath(it, color, style = stroke) }
                path = null
            } else {
                val current = path
                if (current == null) path = Path().apply { moveTo(x, y) } else current.lineTo(x, y)
            }
            x += 2f
        }
        // Flush the last segment still open when the sweep reaches the right edge.
        path?.let { drawPath(it, color, style = stroke) }
    }
}
