package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Splits items into the ones shown directly and the undated ones that go behind
 * the fold. Generic, so any list with an "undated" test can use it.
 */
fun <T> splitUndated(
        items: List<T>,
        undated: (T) -> Boolean,
): Pair<List<T>, List<T>> {
    // When nothing is dated, hiding every row behind a fold would leave nothing
    // visible, so everything shows and nothing is folded.
    val dated = items.filterNot(undated)
    if (dated.isEmpty()) return items to emptyList()
    // Both halves keep the input order; empty input takes the early return and yields two empty
    // lists.
    return dated to items.filter(undated)
}

/**
 * The fold row itself: the count plus a glyph that shows the toggle's state
 * (▸ closed / ▾ open), and no ripple on tap.
 */
@Composable
fun UndatedFold(count: Int, open: Boolean, onToggle: () -> Unit) {
    // A zero or negative count draws nothing, so no fold row appears when nothing is undated.
    if (count <= 0) return
    val zen = LocalZen.current
    val glyph = if (open) "▾" else "▸"
    Text(
            L("日を決めない　{0}　{1}", count, glyph),
            fontSize = zenPt(11f),
            color = zen.inkSoft,
            modifier = Modifier.fillMaxWidth()
                .clickableNoRipple(onToggle)
                .padding(horizontal = 0.dp, vertical = 8.dp)
    )
}
