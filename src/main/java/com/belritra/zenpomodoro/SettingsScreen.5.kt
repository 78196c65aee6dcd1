package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Full-screen sheet with a centered title, a close action and scrollable content.
@Composable
fun Sheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val zen = LocalZen.current
    // The background comes before the inset padding, so the paper colour also fills behind the
    // system bars while the content stays inside the safe area.
    Column(
        Modifier
            .fillMaxSize()
            .background(zen.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 12.dp),
    ) {
        // A Box rather than a Row keeps the title centred on the full width, whatever the width of
        // the close action at the end.
        Box(Modifier.fillMaxWidth()) {
            Text(title, Modifier.align(Alignment.Center), color = zen.ink, fontSize = zenPt(16f), fontWeight = FontWeight.Medium)
            // The click modifier comes before the padding, so the 8dp padding is part of the tap
            // target.
            Text(
                L("閉じる"), Modifier.align(Alignment.CenterEnd).clickableNoRipple(onClose).padding(8.dp),
                color = zen.inkFaint, fontSize = zenPt(13f),
            )
        }
        Spacer(Modifier.height(18.dp))
        // Only the content scrolls, and the header row above stays fixed.
        Column(Modifier.verticalScroll(rememberScrollState())) { content() }
    }
}
