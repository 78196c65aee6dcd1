/*
 * Draws a compact row of marks, one per phase in the given list, so the sequence of a cycle can be
 * read at a glance. RhythmView lays out the row and asks position to classify each index against
 * current. Mark then picks a shape, size and colour from the phase and that classification, with
 * accent supplying the base colour. All colours come from LocalZen, so the marks follow whichever
 * palette is provided.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── リズムバー：フェーズの並びを印で連ねる ────────
// 集中=丸みのある印、短い休み=小さな点、長い休み=短い横棒、endless のときは末尾に「⋯」。
// 今のフェーズは朱色で示す。

@Composable
fun RhythmView(
    phases: List<Phase>,
    endless: Boolean = false,
    openEnded: Boolean = false,
    current: Int? = null
) {
    val zen = LocalZen.current
    // The 10.dp row height fits the tallest mark, the 9.dp current focus mark, and every mark is
    // centred vertically within it.
    Row(
        modifier = Modifier.height(10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each index is compared with current, so current is an index into phases; a value past
        // the end makes every mark Done.
        phases.forEachIndexed { i, phase ->
            Mark(phase, position(i, current), openEnded)
        }
        if (endless) {
            Text("⋯", color = zen.inkSoft, fontSize = zenPt(11f))
        }
    }
}

/** 今のフェーズとの前後関係。current が無ければ Plain */
private fun position(index: Int, current: Int?): Position = when {
    // For example, current = 2 makes indexes 0 and 1 Done, index 2 Current, and 3 onward Upcoming.
    current == null -> Position.Plain
    index < current -> Position.Done
    index == current -> Position.Current
    else -> Position.Upcoming
}

/** フェーズ色：集中は苔色、休憩は淡い墨色 */
@Composable
private fun accent(phase: Phase): Color {
    val zen = LocalZen.current
    return if (phase == Phase.Focus) zen.moss else zen.inkSoft
}

/** 1フェーズの印。openEnded のときは集中の印を横長にする */
@Composable
private fun Mark(phase: Phase, pos: Position, openEnded: Boolean) {
    val zen = LocalZen.current
    val accent = accent(phase)
    when (phase) {
        Phase.Focus -> {
            // The current mark is 1.dp larger in both directions (9x9 or 25x9 against 8x8 or
            // 24x8), so it stands out slightly.
            val w = if (openEnded) 24.dp else 8.dp
            when (pos) {
                Position.Done -> Box(
                    Modifier
                        .width(w)
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.75f))
                )
                // The current focus mark ignores accent and is filled vermilion.
                Position.Current -> Box(
                    Modifier
                        .width(if (openEnded) 25.dp else 9.dp)
                        .height(9.dp)
                        .clip(CircleShape)
                        .background(zen.vermilion)
                )
                else -> Box(
                    Modifier
                        .width(w)
                        .height(8.dp)
                        .border(1.dp, accent.copy(alpha = 0.9f), CircleShape)
                )
            }
        }
        Phase.ShortBreak -> {
            val s = if (pos == Position.Current) 4.dp else 3.dp
            // Done and Plain short breaks share inkSoft, and only Upcoming ones fade to inkGhost.
            val c = when (pos) {
                Position.Current -> zen.vermilion
                Position.Upcoming -> zen.inkGhost
                else -> zen.inkSoft
            }
            Box(Modifier.size(s).clip(CircleShape).background(c))
        }
        Phase.LongBreak -> {
            val c = when (pos) {
                Position.Current -> zen.vermilion
                Position.Upcoming -> zen.inkGhost
                else -> accent.copy(alpha = 0.85f)
            }
            Box(
                Modifier
                    .width(8.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(c)
            )
        }
    }
}
