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
import kotlin.math.sin

/** 抽象的な枯山水：砂目・波紋・石と、右下の朱の印 */
@Composable
fun KaresansuiView(height: Int = 104, seal: Boolean = true) {
    val zen = localZen.current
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
            val ry = rx * 0.58f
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
