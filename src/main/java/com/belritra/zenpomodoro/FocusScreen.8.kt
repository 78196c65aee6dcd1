package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Sheet for choosing the ambience sound. */
@Composable
private fun AmbienceChooser(settings: Settings, onClose: () -> Unit) {
    val zen = LocalZen.current
    // The dots read this local copy, so it is set together with settings.ambience on every tap. It
    // starts from the saved choice when the sheet opens.
    var picked by remember { mutableStateOf(settings.ambience) }
    Column(
        Modifier.fillMaxWidth().padding(18.dp, 16.dp, 18.dp, 14.dp)
    ) {
        Text(L("音の景色"), color = zen.ink, fontSize = zenPt(14f))
        Spacer(Modifier.height(6.dp))
        // The list scrolls inside the sheet, so every entry stays reachable however many Ambience
        // values exist.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // One row per entry, in declaration order.
            Ambience.entries.forEach { kind ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickableNoRipple {
                            picked = kind
                            settings.ambience = kind
                            // Restart playback so the newly picked ambience is heard
                            if (AmbiencePlayer.isPlaying) {
                                AmbiencePlayer.stop()
                                Zen.instance.updateAmbience()
                            }
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (kind == picked) zen.vermilion else zen.inkGhost)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(kind.title, color = zen.ink, fontSize = zenPt(14f))
                }
            }
        }
    }
}
