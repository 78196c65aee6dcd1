package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// MARK: - UI

const val PREVIEW_SECONDS = 14.0

/** Google ドライブとの同期の設定行。 */
@Composable
fun SyncRow(settings: Settings) {
    val zen = LocalZen.current
    val scope = rememberCoroutineScope()
    val app = Zen.instance
    val auth = app.care.auth
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // This is read from settings once per composition slot. Later changes made to settings
    // elsewhere are not reflected here.
    val enabled = remember { mutableStateOf(settings.syncEnabled) }
    // Only switching sync on pushes everything to the cloud. Switching it off uploads nothing and
    // removes nothing.
    Toggle(L("Google ドライブで合わせる"), enabled.value, { enabled.value = it; settings.syncEnabled = it; if (it) app.care.pushAllToCloud() }); Spacer(Modifier.height(8.dp))
    if (enabled.value == false) {
        Text(L("この端末では合わせません。控えはこの端末の中だけに残ります。"), fontSize = zenPt(12f), color = zen.inkFaint)
        return
    }
    if (auth == null) {
        Text(L("この台では、まだ合わせられません。控えはこの台の中に残ります。"), fontSize = zenPt(12f), color = zen.inkFaint)
        return
    }
    if (auth.isConnected == false) {
        Text(
            L("控えは、Google ドライブのアプリ専用の隠し棚に置きます。ほかのファイルには触れません。\n開いたとき・書き換えたあと・一日などの頁を開いたときに、自動で合わせています。"),
            fontSize = zenPt(12f), color = zen.inkFaint
        )
        Spacer(Modifier.height(10.dp))
        PaperButton(
            if (busy.value) L("ブラウザで許しを待っています…") else L("Google と繋ぐ"),
            onClick = {
                val activity = Zen.instance.taskActivity ?: return@PaperButton
                notice.value = null
                busy.value = true
                scope.launch {
                    // busy is cleared whatever the outcome. On failure the half-made connection is
                    // dropped so the row stays on the connect step with a notice.
                    val res = auth.connect(activity)
                    busy.value = false
                    if (!res.isSuccess) {
                        auth.disconnect()
                        notice.value = L("合わせられませんでした。しばらくしてから、もう一度おためしください。")
                    }
                }
            }
        )
        notice.value?.let {
            Spacer(Modifier.height(8.dp)); Text(it, fontSize = zenPt(12f), color = zen.inkSoft)
        }
        return
    }
    // This state exists only on the connected path, so disabling sync or disconnecting drops it,
    // and any pending dialog goes with it.
    val result = remember { mutableStateOf<String?>(null) }
    result.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { result.value = null },
            confirmButton = { TextButton(onClick = { result.value = null }) { Text("もとに戻す", color = zen.inkSoft) } },
            title = { Text("合わせて、もとに戻しますか？", fontSize = zenPt(14f), color = zen.ink) },
            text = {
                Column {
                    Text(msg, fontSize = zenPt(13f), color = zen.ink)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "もとに戻すと、この端末の書き込み内容をもとに、Google ドライブの内容に戻れます。消えるものはありませんが、いまの最新の状態とは入れ替わります。",
                        fontSize = zenPt(12f), color = zen.inkFaint
                    )
                }
            },
            containerColor = zen.paperRaised
        )
    }
    PaperButton(
        if (busy.value) L("合わせています…") else L("いま合わせる"),
        onClick = {
            if (busy.value) return@PaperButton
            busy.value = true
            scope.launch {
                val report = app.care.syncGoogleDrive()
                busy.value = false
                // The dialog opens only when the report returns a message. A null result means
                // there is nothing to ask.
                report.severalRemoteDiaries()?.let { result.value = it }
            }
        }
    )
    Spacer(Modifier.height(8.dp))
    // Zero means no sync has happened yet. Any other value is formatted as epoch milliseconds in
    // the current language.
    val at = settings.lastSyncedAt
    Text(
        if (at == 0L) L("まだ一度も合わせていません。")
        else L(
            "最後に合わせたのは {0}",
            if (Lang.isJapanese) SimpleDateFormat("M月d日 HH:mm", Locale.JAPAN).format(Date(at))
            else SimpleDateFormat("MMM d, HH:mm", Locale.ENGLISH).format(Date(at))
        ),
        fontSize = zenPt(11f), color = zen.inkFaint
    )
    Text(L("アプリ専用の隠し棚に置きます。ほかのファイルには触れません。"), fontSize = zenPt(11f), color = zen.inkFaint)
    Spacer(Modifier.height(8.dp))
    Text(
        L("外す"), fontSize = zenPt(12f), color = zen.inkFaint,
        modifier = Modifier.clickableNoRipple { auth.disconnect() }.padding(4.dp)
    )
    notice.value?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = zenPt(12f), color = zen.inkSoft) }
}
