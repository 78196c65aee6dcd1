package com.belritra.zenpomodoro

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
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
            val wobble = 1.0 + 0.11 * kotlin.math.sin(2 * t + stone.seed) +
                         0.06 * kotlin.math.sin(3 * t + stone.seed * 1.9)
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
