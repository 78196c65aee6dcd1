package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Draws one label per Tab in declaration order, centred in a row. A null marked shows no dot.
 * Tapping the current tab still calls onSelect.
 */
@Composable
private fun TabBar(current: Tab, marked: Tab?, onSelect: (Tab) -> Unit) {
    val zen = LocalZen.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top) {
        Tab.entries.forEach { tab ->
            val selected = tab == current
            // The Box lets the dot overlay the label without changing the label's size or shifting
            // neighbouring tabs.
            Box {
                Text(
                    tab.shownTitle,
                    modifier = Modifier
                        .clickableNoRipple { onSelect(tab) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    fontSize = zenPt(17f),
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    color = if (selected) zen.ink else zen.inkFaint,
                )
                // Small dot in the top-right corner of the marked tab.
                if (tab == marked) {
                    // The 8dp end inset sits within the label's 16dp horizontal padding, so the
                    // dot never covers the text.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 8.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(zen.vermilion),
                    )
                }
            }
        }
    }
}
