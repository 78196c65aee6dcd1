/*
 * Builds a brush-stroke ring as one closed outline and draws it in Compose. Enso.path samples
 * points along an open arc and gives each a width that tapers at both ends and pulses slightly. It
 * also gives each point a radius that wobbles a little. It then joins the outer edge forward and
 * the inner edge backward into a single fillable shape. EnsoMark fills that shape in a canvas with
 * a diagonal gradient of the theme ink and can add a small dot above the center.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** 筆で描いた円相の輪郭パスを生成する。 */
object Enso {
    /** 弧は閉じない（125°→458°）。 */
    const val START = 125.0 // 描き始めの角度[度]（左下あたり）
    const val SWEEP = 333.0 // 時計回りの開き[度]
    const val THICKNESS = 0.16 // 筆の太さ（半径に対する比）

    /** 輪郭パスを生成。width×height の中心に、内接円の 0.86 倍の半径で描く。 */
    fun path(width: Float, height: Float): Path {
        val cx = (width / 2f).toDouble()
        val cy = (height / 2f).toDouble()
        // For example, a 100×80 canvas gives r = 40 × 0.86 = 34.4.
        val r = minOf(width, height) / 2f * 0.86f

        // There are 260 segments, and the inclusive loop produces 261 points per edge.
        val steps = 260
        val outer = ArrayList<Offset>(steps + 1)
        val inner = ArrayList<Offset>(steps + 1)
        for (i in 0..steps) {
            val t = i.toDouble() / steps
            val a = (START + SWEEP * t) * PI / 180.0
            // Because t × 1.06 reaches 1 at about t = 0.943, the taper is 0 over the last ~6% of
            // the arc, leaving the stroke at its 0.26 minimum width there.
            val taper = sin(PI * minOf(1.0, t * 1.06)).pow(0.55) // 中ほど太く両端すぼむ
            val breath = 1.0 +
                0.06 * sin(t * PI * 3.1) +
                0.03 * sin(t * PI * 7.3)
            // For r = 34.4, the width ranges from about 1.4 to 5.5 pixels, scaled further by
            // breath, which stays between about 0.91 and 1.09.
            val w = r * THICKNESS * (0.26 + 0.74 * taper) * breath
            // The radius drifts by at most ±1.2% around r.
            val rd = r * (1.0 + WOBBLE * sin(t * PI * 2.3 + 0.7))
            outer.add(Offset((cx + (rd + w / 2.0) * cos(a)).toFloat(), (cy + (rd + w / 2.0) * sin(a)).toFloat()))
            inner.add(Offset((cx + (rd - w / 2.0) * cos(a)).toFloat(), (cy + (rd - w / 2.0) * sin(a)).toFloat()))
        }

        return Path().apply {
            moveTo(outer[0].x, outer[0].y)
            for (p in outer.drop(1)) lineTo(p.x, p.y)      // 外側を進み
            // Walking the inner edge in reverse keeps the outline from crossing itself, so the
            // fill covers only the stroke band.
            for (p in inner.reversed()) lineTo(p.x, p.y) // 内側をなぞり戻って閉じる
            close()
        }
    }

    const val WOBBLE = 0.012 // 半径の揺らぎ
}

/** A single enso drawn in ink, fading along a diagonal gradient. */
@Composable
fun EnsoMark(size: Int = 56, dot: Color? = null) {
    val zen = LocalZen.current
    Canvas(Modifier.size(size.dp)) {
        val path = Enso.path(this.size.width, this.size.height)
        drawPath(
            path,
            Brush.linearGradient(listOf(zen.ink.copy(alpha = 0.92f), zen.ink.copy(alpha = 0.62f)), Offset.Zero, Offset(this.size.width, this.size.height))
        )
        // Optional small dot above the center, drawn only when a color is given.
        dot?.let {
            // The dot radius is 0.0375 × d, and its center sits 0.37 × d above the center, which
            // is 0.86 of the ring radius 0.43 × d. At size 56, that is about 2.1 dp and 20.7 dp.
            val d = this.size.minDimension
            drawCircle(it, d * 0.075f / 2, center = Offset(this.size.width / 2, this.size.height / 2 - d * 0.43f * 0.86f))
        }
    }
}
