package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Wraps a secondary action to read as quiet text, not a second button. */
@Composable
private fun Quiet(s: String, onClick: () -> Unit) {
    val zen = LocalZenColors.current
    Text(s, Modifier.clickable(onClick = onClick).padding(vertical = 4.dp, horizontal = 8.dp)
            .semantics { role = Role.Button },
        color = zen.muted, fontSize = zenPt(12f))
}

/** A labelled control on one row: the name, then the control. */
@Composable
private fun LabeledPicker(label: String, modifier: Modifier = Modifier,
    content: @Composable () -> Unit) {
    val zen = LocalZenColors.current
    Row(modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weight pushes the control to the row's end.
        Text(label, Modifier.weight(1f), color = zen.text, fontSize = zenPt(13f))
        content()
    }
}

/** An on/off switch drawn as a text pill; tapping it flips the setting. */
@Composable
private fun BrushSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val zen = LocalZenColors.current
    val label = if (checked) "ON" else "OFF"
    Text(label,
        Modifier
            .background(if (checked) zen.husk else zen.bg, RoundedCornerShape(50))
            .clickable(onClick = { onCheckedChange(!checked) }).padding(horizontal = 14.dp, vertical = 7.dp)
            .semantics { role = Role.Switch },
        color = if (checked) zen.white else zen.text, fontSize = zenPt(11f))
}

/** Sync setting: the on/off switch, and once signed in a "sync now" action. */
@Composable
fun SyncRow(settings: Settings) {
    // Requires the application class to be Zen, or this cast throws.
    val app = LocalContext.current.applicationContext as Zen
    val zen = LocalZenColors.current
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Local copy so the switch redraws at once; read from settings only on first composition.
    var enabled by remember { mutableStateOf(settings.syncEnabled) }
    LabeledPicker("同期") {
        BrushSwitch(enabled, onCheckedChange = {
            enabled = it
            settings.syncEnabled = it
            // Turning sync on tries a first sync straight away.
            if (it) app.syncOnOpenIfPossible()
        })
    }
    // The rows below appear only while sync is on and googleAuth is non-null; leaving composition
    // drops their remembered state and cancels the scope.
    if (!enabled) return
    val auth = app.googleAuth ?: return
    val scope = rememberCoroutineScope()
    val sync = app.sync
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Quiet("今すぐ同期") {
            // Ignore taps while a sync is already running.
            if (busy) return@Quiet
            // Set on the tap's thread before launching, so a second tap arriving first still sees
            // busy.
            busy = true
            scope.launch(Dispatchers.IO) {
                try {
                    // Any exception from getAccessToken becomes the failure message instead of
                    // escaping the coroutine.
                    notice = runCatching {
                        if (auth.getAccessToken() == null) "サインインが必要です" else "同期しました"
                    }.getOrElse { "フェッチ失敗" }
                } finally {
                    busy = false
                }
            }
        }
        // Sign out forgets the bookmark; the key stays for the next sign-in.
        Quiet("サインアウト") { sync.clearBookmarks() }
    }
    var result by remember { mutableStateOf<String?>(null) }
    // The notice is moved into result and then cleared, so the same message posted again by a
    // later sync still counts as a state change and shows the dialog again.
    LaunchedEffect(notice) {
        notice?.let {
            result = it
            notice = null
        }
    }
    result?.let { message ->
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = {
                Text(L("\u308f\u304b\u308a\u307e\u3057\u305f"),
                    Modifier.clickableNoRipple { result = null }.padding(12.dp),
                    color = zen.moss, fontSize = zenPt(13f))
            },
            text = { Text(message) }
        )
    }
}
