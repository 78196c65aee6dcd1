package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Untinted buttons get a transparent fill, hairline border and ink text; a tint colors the text,
 * fills at 8% alpha and borders at 80%. Labels stay on one line.
 */
@Composable
fun PaperButton(label: String, tint: Color? = null, onClick: () -> Unit) {
    val zen = LocalZen.current
    Text(
        label,
        fontSize = zenPt(13f),
        color = tint ?: zen.ink,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (tint != null) tint.copy(alpha = 0.08f) else androidx.compose.ui.graphics.Color.Transparent)
            .border(1.dp, if (tint != null) tint.copy(alpha = 0.8f) else zen.hairline, RoundedCornerShape(6.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * アンビエントの選択ダイアログ。
 */
@Composable
private fun AmbienceChooser(settings: Settings, onClose: () -> Unit) {
    val zen = LocalZen.current
    // Seeded from settings once; without a key, later outside changes to settings.ambience won't
    // move the highlight while the dialog stays open.
    var picked by remember { mutableStateOf(settings.ambience) }

    AlertDialog(
        onDismissRequest = onClose,
        containerColor = zen.paper,
        title = { AmbienceTopPanel(zen) },
        text = {
            Column {
                // Buttons follow enum declaration order and show the raw constant name.
                for (ambience in Ambience.entries) {
                    // Each tap saves straight to settings, so dismissing never reverts a choice.
                    PaperButton(
                        ambience.name,
                        tint = if (ambience == picked) zen.ink else null,
                        onClick = {
                            picked = ambience
                            settings.ambience = ambience
                        },
                    )
                }
            }
        },
        confirmButton = {
            PaperButton("閉じる", tint = zen.ink, onClick = onClose)
        },
    )
}
