package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A 1dp hairline rule. indentStart pads only the leading edge, so the line still runs to the far
 * end.
 */
@Composable
fun ZenHr(indentStart: Dp = 0.dp) {
    val z = LocalZen.current
    Box(Modifier.fillMaxWidth().padding(start = indentStart).height(1.dp).background(z.hairline))
}

// 用語の一行。タップで詳細の開閉
@Composable
fun GlossaryRow(entry: Glossary.Entry) {
    val zen = LocalZen.current
    // Plain remember, not rememberSaveable, so every row starts closed again after the composition
    // is recreated.
    var open by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .clickableNoRipple { open = !open }
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(entry.name, color = zen.ink, fontSize = zenPt(16f))
            Spacer(Modifier.width(8.dp))
            Text(entry.reading, color = zen.inkFaint, fontSize = zenPt(10f))
            // The weighted spacer pushes place to the end edge.
            Spacer(Modifier.weight(1f))
            Text(entry.place, color = zen.inkFaint, fontSize = zenPt(10f))
        }
        Spacer(Modifier.height(2.dp))
        Text(entry.meaning, color = zen.inkSoft, fontSize = zenPt(12f), lineHeight = zenPt(18f))
        if (open) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(zen.hairline))
                Spacer(Modifier.width(10.dp))
                Text(entry.detail, color = zen.inkSoft, fontSize = zenPt(12f), lineHeight = zenPt(20f))
            }
        } else if (entry.detail.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(L("由来を読む"), color = zen.moss, fontSize = zenPt(10f))
        }
    }
}
