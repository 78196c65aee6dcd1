package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 用語集シートの中身。
@Composable
private fun ColumnScope.GlossaryScreenContent(zen: ZenColors) {
    Text(
        L("この中で使っている禅の言葉です。"),
        color = zen.inkFaint, fontSize = zenPt(12f),
    )
    Spacer(Modifier.height(14.dp))
    for (entry in Glossary.entries) {
        GlossaryRow(entry)
    }
}

// やり方（使い方）シートの中身。章ごとに本文を並べ、リンクのある章は設定を開き、
// web のある章はサイトを開く。
@Composable
private fun ColumnScope.HowToScreenContent(
    zen: ZenColors,
    onOpenSettings: (() -> Unit)?,
) {
    for (section in HowTo.sections) {
        // The gap comes before every section, including the first, so the list always starts 14dp
        // below whatever precedes it.
        Spacer(Modifier.height(14.dp))
        Text(section.title, color = zen.inkSoft, fontSize = zenPt(11f), letterSpacing = zenTracking(2f))
        Spacer(Modifier.height(6.dp))
        for (line in section.lines) {
            // Top alignment keeps the bullet beside the first line when a long line wraps.
            Row(
                modifier = Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("・", color = zen.inkGhost, fontSize = zenPt(13f))
                Spacer(Modifier.width(6.dp))
                Text(line, color = zen.ink, fontSize = zenPt(13f))
            }
        }
        section.link?.let { l ->
            Text(
                l,
                modifier = Modifier.clickableNoRipple(onOpenSettings).padding(vertical = 8.dp),
                color = zen.moss, fontSize = zenPt(12f),
            )
        }
        section.web?.let { url ->
            val open = remember { { Zen.instance.care.openBrowser("https://site.example/") } }
            Text(url, modifier = Modifier.clickableNoRipple(open).padding(vertical = 8.dp),
                color = zen.moss, fontSize = zenPt(12f))
        }
    }
    Spacer(Modifier.height(24.dp))
}
