/*
 * Renders the desktop settings rows: the two calendar rows only show a faint note that calendars
 * cannot yet be read or written here, while the archive row exports and restores the app's tasks,
 * sessions and days through a native file dialog. The archive row keeps one remembered notice
 * string that both buttons overwrite and that is drawn beneath them only when non-null.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/// デスクトップではまだ暦を読めない旨の控えめな註。
@Composable
fun VisibleCalendarsRow(settings: Settings) {
    val zen = LocalZen.current
    Text(
        text = L("この台では、まだ暦を読めません。"),
        color = zen.inkFaint,
        fontSize = zenPt(11f),
    )
}

/// デスクトップでは暦へ書き出せない旨の控えめな註。
@Composable
fun CalendarRow(settings: Settings) {
    val zen = LocalZen.current
    Text(
        text = L("この台では、まだ暦へ書き出せません。"),
        color = zen.inkFaint,
        fontSize = zenPt(11f),
    )
}

/// 控えの書き出しと読み戻し。ダイアログで選んだファイルへ書き出し、選んだファイル
/// から読み戻す。結果の註を下の行に添える。
@Composable
fun ArchiveRow(settings: Settings) {
    val zen = LocalZen.current
    // Null hides the notice line; cancelling a dialog makes the let yield null, so it also clears
    // any earlier notice.
    var notice by remember { mutableStateOf<String?>(null) }
    val app = Zen.instance
    PaperButton(L("控えを書き出す…")) {
        val dest = pickFile(save = true, defaultName = "zenpomodoro.txt")
        notice = dest?.let { d ->
            runCatching {
                // Any exception while writing is caught by runCatching and becomes the failure
                // notice.
                d.writeText(Archive.text(app.tasks, app.sessions, app.days))
                L("書き出しました。")
            }.getOrElse { L("書き出せませんでした。") }
        }
    }
    Spacer(Modifier.height(6.dp))
    PaperButton(L("控えを読み戻す…")) {
        val src = pickFile(save = false, defaultName = null)
        notice = src?.let { s ->
            runCatching {
                // A null restore result and a thrown exception both end in the same failure
                // message; otherwise the restore summary is shown.
                Archive.restore(s.readText(), app.tasks, app.sessions, app.days)?.summary
                    ?: L("読み戻せませんでした。")
            }.getOrElse { L("読み戻せませんでした。") }
        }
    }
    notice?.let {
        Spacer(Modifier.height(6.dp))
        Text(text = it, color = zen.inkSoft, fontSize = zenPt(11f))
    }
}

/// OS の保存／開くダイアログでファイルを選ぶ。取り消されたら[null]。
private fun pickFile(save: Boolean, defaultName: String?): File? {
    val dialog = FileDialog(
        null as Frame?,
        if (save) "控えを書き出す" else "控えを読み戻す",
        if (save) FileDialog.SAVE else FileDialog.LOAD,
    )
    if (defaultName != null) dialog.file = defaultName
    return try {
        // The file dialog is modal, so this blocks until the user confirms or cancels.
        dialog.isVisible = true
        // A null file means the dialog was cancelled.
        val name = dialog.file ?: return null
        // A missing directory falls back to the current working directory.
        File(dialog.directory ?: ".", name)
    } finally { dialog.dispose() }
}
