package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Draws one mode's title, rhythm, duration and detail.
@Composable
private fun ModeRow(
    mode: Mode,
    timings: Timings,
    sessionsUntilLongBreak: Int,
    onOpenSettings: () -> Unit = {},
    onClick: () -> Unit,
) {
    val zen = LocalZen.current
    // Modifier order matters here. The outer vertical padding sits outside the clip and
    // background, so rows are separated by an unpainted gap that doesn't respond to taps. The
    // inner padding comes after the click handler, so taps anywhere on the card's padded area
    // still count. The border reuses the clip's 8dp shape so the outline follows the rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(zen.paperRaised)
            .border(1.dp, zen.hairline, RoundedCornerShape(8.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L(mode.title),
                color = zen.ink,
                fontSize = zenPt(16f),
            )
            Spacer(Modifier.width(12.dp))
            RhythmView(
                mode.rhythm(sessionsUntilLongBreak),
                mode.sequence == null,
                mode.isOpenEnded,
            )
            // The weighted spacer takes all leftover width, pushing the duration label to the
            // right edge whatever the title's length.
            Spacer(Modifier.weight(1f))
            Text(mode.durationLabel(timings), color = zen.inkSoft, fontSize = zenPt(12f))
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mode.detailText(timings), color = zen.inkFaint, fontSize = zenPt(11f))
        }
    }
}
