/*
 * Builds the settings sheet and the smaller sheets and widgets it shares with the glossary and
 * how-to pages. Each setting is copied once into remembered Compose state when the screen is
 * composed, and every change goes through a handler that writes that state first, so the screen
 * redraws, and then the matching Settings property. Some handlers then call into Zen.instance or
 * AmbiencePlayer so the change takes effect at once. The sync row shows one of four states: off,
 * not available here, not connected, or connected with manual sync. Its busy flag stops a second
 * connect or sync from starting while one is running.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// MARK: - UI

const val PREVIEW_SECONDS = 14.0

/** Google ドライブとの同期の設定行。 */
@Composable
fun SyncRow(settings: Settings) {
    // SyncRow renders only the sync part of the settings sheet and stops early, with a return, at
    // the first state that applies. The order is: sync switched off, no auth object for this
    // platform, not connected, then the connected controls.
    val zen = LocalZen.current
    val scope = rememberCoroutineScope()
    val app = Zen.instance
    val auth = app.care.auth
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val enabled = remember { mutableStateOf(settings.syncEnabled) }
    // The toggle writes both the local state and settings.syncEnabled. Only turning it on calls
    // syncOnOpenIfPossible; turning it off just hides the controls below.
    Toggle(L("Google ドライブで合わせる"), enabled.value, { enabled.value = it; settings.syncEnabled = it; if (it) app.syncOnOpenIfPossible() }); Spacer(Modifier.height(8.dp))
    // Going by the local copy rather than re-reading settings lets the row switch as soon as the
    // toggle is tapped.
    if (enabled.value == false) {
        Text(L("この端末では合わせません。控えはこの端末の中だけに残ります。"), fontSize = zenPt(12f), color = zen.inkFaint)
        return
    }
    // When auth is null, this platform has nothing to connect with, so only an explanation is
    // shown.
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
        // busy is set before the coroutine is launched, so the label changes to the waiting text
        // straight away. connectGoogle receives busy and notice, so it can report back into this
        // row.
        PaperButton(
            if (busy.value) L("ブラウザで許しを待っています…") else L("Google と繋ぐ"),
            onClick = {
                notice.value = null
                busy.value = true
                scope.launch { connectGoogle(auth, busy, notice) }
            }
        )
        // notice is cleared on each new connect tap, so only the message from the latest attempt
        // is shown.
        notice.value?.let {
            Spacer(Modifier.height(8.dp)); Text(it, fontSize = zenPt(12f), color = zen.inkSoft)
        }
        return
    }
    // result holds the text of the last manual sync. A non-null value opens the dialog below, and
    // either dismissing it or tapping the confirm text sets it back to null, which closes it.
    val result = remember { mutableStateOf<String?>(null) }
    result.value?.let { message ->
        AlertDialog(
            onDismissRequest = { result.value = null },
            confirmButton = {
                Text(L("\u308f\u304b\u308a\u307e\u3057\u305f"),
                    Modifier.clickableNoRipple { result.value = null }.padding(12.dp),
                    color = zen.moss, fontSize = zenPt(13f))
            },
            text = { Text(message) }
        )
    }
    // The same busy flag as the connect button drives this label. onSyncClick checks it, so
    // repeated taps while a sync runs are ignored.
    PaperButton(
        if (busy.value) L("合わせています…") else L("いま合わせる"),
        onClick = { onSyncClick(scope, busy, app, result) }
    )
    Spacer(Modifier.height(8.dp))
    // lastSyncedAt of 0 is treated as never synced. Any other value is read as epoch milliseconds
    // and shown as month, day and a 24-hour time, in the Japanese or English pattern according to
    // Lang.isJapanese.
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
    // Disconnecting is a plain tap with no confirmation step.
    Text(
        L("外す"), fontSize = zenPt(12f), color = zen.inkFaint,
        modifier = Modifier.clickableNoRipple { auth.disconnect() }.padding(4.dp)
    )
    notice.value?.let { Spacer(Modifier.height(8.dp)); Text(it, fontSize = zenPt(12f), color = zen.inkSoft) }
}

/// 設定の画面。
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    // Each remembered state below is read from settings only when the screen enters composition.
    // After that, the handlers keep the local copy and settings in step, so a change made to
    // settings elsewhere while the sheet is open is not picked up.
    val z = Zen.instance
    val settings = z.settings
    val zen = LocalZen.current

    val prepares = remember { mutableStateOf(settings.prepares) }
    val prompts = remember { mutableStateOf(settings.dayPrompts) }
    val morning = remember { mutableIntStateOf(settings.morningHour) }
    val evening = remember { mutableIntStateOf(settings.eveningHour) }
    val soundOn = remember { mutableStateOf(settings.soundEnabled) }
    val ambience = remember { mutableStateOf(settings.ambience) }
    val bell = remember { mutableStateOf(settings.bell) }
    val planNotices = remember { mutableStateOf(settings.planNotices) }
    val volume = remember { mutableFloatStateOf(settings.ambienceVolume) }

    // Sections appear in this order inside a single scrolling Sheet. The Spacer heights between
    // them set the gaps: 22 dp between most sections, and smaller gaps inside a section.
    Sheet(L("設定"), onClose) {
        Section(L("読みもの"))
        // The sheet is closed before the glossary is opened, so the glossary is not stacked behind
        // the settings sheet.
        PaperButton(L("言葉のしおり")) { onClose(); Zen.instance.openGlossary() }
        Spacer(Modifier.height(8.dp))
        // 使い方ガイド三枚を、もう一度ひらき直す。
        PaperButton(L("初めの三枚を、もう一度")) {
            // The intro flag is reset before onClose, so whatever screen appears after closing
            // already sees hasSeenIntro as false.
            settings.hasSeenIntro = false
            onClose()
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = L("この app が何のためのものかを、三枚だけ。言葉のしおりは、頁の上の読みを押しても開きます。"),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("始め方"))
        // The trailing lambda is the onChange of Toggle. Toggle passes !value, so prepares.value
        // must hold the current setting for the flip to go the right way.
        Toggle(
            label = L("始める前に、身・息・心を調える"),
            value = prepares.value,
        ) { v -> onPreparesChange(settings, prepares, v) }
        Text(
            text = L("進み方を選んだあと、調身・調息・調心を順に踏んでから走り出します。\n終えたばかりで次へ入るときは、まだ調っているので飛ばします。"),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("音"))
        Toggle(L("区切りの終わりに鐘を撞く"), soundOn.value) { v -> onSoundChange(settings, soundOn, v) }
        // The bell choices are listed only while sound is on. The chosen bell in settings is kept
        // when the list is hidden.
        if (soundOn.value) {
            Spacer(Modifier.height(6.dp))
            // One row is built per Bell entry, in declaration order. The filled dot marks the
            // entry equal to bell.value.
            Bell.entries.forEach { kind ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clickableNoRipple { onBellSelect(kind, settings, bell) }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection is shown only by the dot's colour: vermilion for the chosen entry,
                    // ghost ink for the rest.
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (kind == bell.value) zen.vermilion else zen.inkGhost),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(kind.title, color = zen.ink, fontSize = zenPt(14f))
                        Text(kind.detail, color = zen.inkFaint, fontSize = zenPt(11f))
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(L("音の景色"), color = zen.inkSoft, fontSize = zenPt(12f))
        Spacer(Modifier.height(6.dp))
        // The ambience rows follow the same pattern as the bell rows, but are always shown,
        // whatever the sound toggle says.
        Ambience.entries.forEach { kind ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickableNoRipple { onAmbienceSelect(kind, settings, ambience) }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (kind == ambience.value) zen.vermilion else zen.inkGhost),
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(kind.title, color = zen.ink, fontSize = zenPt(14f))
                    Text(kind.detail, color = zen.inkFaint, fontSize = zenPt(11f))
                }
            }
        }

        // 音量と試聴。「なし」では出さない。
        if (ambience.value != Ambience.None) {
            Spacer(Modifier.height(10.dp))
            Text(L("音量"), color = zen.inkSoft, fontSize = zenPt(12f))
            // With no valueRange given, the Material3 Slider uses 0 to 1, so ambienceVolume is
            // stored in that range.
            Slider(
                value = volume.floatValue,
                onValueChange = { nv -> onAmbienceVolumeChange(settings, volume, nv) },
            )
            // previewing lives inside the branch that is skipped for Ambience.None. Choosing None
            // removes it from composition, so the flag and its effect start fresh the next time a
            // sound is chosen.
            val previewing = remember { mutableStateOf(false) }
            // Keyed on previewing.value, the effect restarts on every flip of the flag. Compose
            // cancels the running effect when the key changes or the branch leaves composition.
            LaunchedEffect(previewing.value) {
                // After 14 s the preview ends by itself. updateAmbience runs after stop so the
                // app's own ambience choice takes over again. Setting the flag false re-keys the
                // effect, and the false branch does nothing.
                stopPreviewAfterDelay(previewing)
            }
            Text(
                text = if (previewing.value) L("止める") else L("試す"),
                modifier = Modifier
                    .clickableNoRipple {
                        // Stopping a preview hands playback back to Zen.instance.updateAmbience
                        // before the flag is cleared, which brings back whatever the app itself
                        // would be playing.
                        if (previewing.value) {
                            AmbiencePlayer.stop()
                            Zen.instance.updateAmbience()
                            previewing.value = false
                        } else if (ambience.value != Ambience.None) {
                            // The preview plays the chosen ambience at the current slider volume.
                            AmbiencePlayer.start(ambience.value, volume.floatValue)
                            previewing.value = true
                        }
                    }
                    .padding(vertical = 6.dp),
                color = zen.vermilion,
                fontSize = zenPt(13f),
            )
        }

        Spacer(Modifier.height(22.dp))

        Section(L("見た目"))
        Text(L("字の大きさ"), color = zen.inkSoft, fontSize = zenPt(12f))
        Spacer(Modifier.height(6.dp))
        // The four scale choices are compared with Type.scale by exact float equality, so the
        // highlight appears only when Type.scale holds one of these literals. A tap writes only
        // settings.textScale; there is no local state for it here.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                1.0f to L("そのまま"),
                1.15f to L("すこし大きく"),
                1.3f to L("大きく"),
                1.5f to L("とても大きく"),
            ).forEach { (value, label) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .border(
                            1.dp,
                            if (Type.scale == value) zen.vermilion else zen.hairline,
                            RoundedCornerShape(20.dp),
                        )
                        .clickableNoRipple { settings.textScale = value }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (Type.scale == value) zen.vermilion else zen.inkSoft,
                    fontSize = zenPt(12f),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // 坐っているあいだの図：線香か円相。
        Text(L("坐っているあいだ"), color = zen.inkSoft, fontSize = zenPt(12f))
        Spacer(Modifier.height(6.dp))
        // 状態に読み出して、選び直しをすぐ画面へ出す。
        val visual = remember { mutableStateOf(settings.focusVisual) }
        // The chip row works like the text-scale row, but reads a remembered copy of focusVisual,
        // so the highlight moves as soon as a chip is tapped.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These strings are passed to onFocusVisualSelect and compared with the value read
            // from settings.focusVisual. They must match the values that property holds, or no
            // option shows as chosen.
            listOf("incense" to L("線香"), "ring" to L("円相")).forEach { (value, label) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .border(
                            1.dp,
                            if (visual.value == value) zen.vermilion else zen.hairline,
                            RoundedCornerShape(20.dp),
                        )
                        .clickableNoRipple { onFocusVisualSelect(value, settings, visual) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (visual.value == value) zen.vermilion else zen.inkSoft,
                    fontSize = zenPt(12f),
                )
            }
        }

        Spacer(Modifier.height(22.dp))

        Section(L("端末をまたぐ"))
        SyncRow(settings)

        Spacer(Modifier.height(22.dp))

        Section(L("一日"))

        // 知らせが切られていれば、一行だけ添える。
        val notificationsOn = remember { Zen.instance.care.notificationsAllowed }
        if (!notificationsOn) {
            Text(
                L("知らせが切られています。画面を伏せているあいだ、時計が見えません。"),
                color = zen.vermilion,
                fontSize = zenPt(11f),
            )
            Spacer(Modifier.height(6.dp))
            PaperButton(L("知らせを許す")) { Zen.instance.care.openNotificationSettings() }
            Spacer(Modifier.height(12.dp))
        }

        // 時刻まで決めて置いた予定の手前で、そっと知らせる。
        Toggle(L("置いた時刻の少し前に、そっと知らせる"), planNotices.value) { v -> onPlanNoticesChange(settings, planNotices, v) }
        // PlanNotice.LEAD fills the {0} slot, so the number of minutes in this text follows that
        // constant.
        Text(
            text = L(
                "時刻まで決めて置いたものだけ、{0}分前に一度きり。\n" +
                    "坐っているあいだは出しません ── 坐っている人を呼び戻さないので。",
                PlanNotice.LEAD,
            ),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(10.dp))

        // 朝と暮れの問いかけ。
        Toggle(L("朝と暮れに、問いかけを届ける"), prompts.value) { v -> onDayPromptsChange(settings, prompts, v) }
        // The hour steppers are shown only while prompts are on. Morning is held to 4 through 12
        // and evening to 16 through 23, in steps of one hour.
        if (prompts.value) {
            Stepper(L("朝"), morning.intValue, 4..12, 1, "時") { v -> onMorningHourChange(settings, morning, v) }
            Stepper(L("暮"), evening.intValue, 16..23, 1, "時") { v -> onEveningHourChange(settings, evening, v) }
        }
        Text(
            text = L("朝は「今日、大切にすること」、暮れは「今日、心に残ったこと」。答えは一日の頁に書きます。"),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(14.dp))

        VisibleCalendarsRow(settings)

        Spacer(Modifier.height(22.dp))

        Section(L("カレンダー"))
        CalendarRow(settings)

        Spacer(Modifier.height(22.dp))

        Section(L("四九日（しくにち）"))
        Spacer(Modifier.height(8.dp))
        // The sweep is started before the sheet closes, in the same order as the glossary button.
        PaperButton(L("今日、払いに入る")) {
            Zen.instance.beginSweep()
            onClose()
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = sweepHint(),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("控えを持ち出す"))
        ArchiveRow(settings)

        Spacer(Modifier.height(22.dp))

        Section(Counsel.TITLE)
        Spacer(Modifier.height(8.dp))
        // copied is never reset while the sheet stays composed, so the button keeps its copied
        // label until the sheet is opened again.
        var copied by remember { mutableStateOf(false) }
        val clipboard = LocalClipboardManager.current
        // The clipboard gets Counsel.PROMPT as plain text wrapped in an AnnotatedString.
        PaperButton(if (copied) L("写しました") else L("頼み文を写す")) {
            clipboard.setText(AnnotatedString(Counsel.PROMPT))
            copied = true
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = Counsel.NOTE,
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("声を届ける"))
        Spacer(Modifier.height(8.dp))
        PaperButton(L("ご意見・ご要望を送る…")) { Zen.instance.care.sendFeedback() }
        Spacer(Modifier.height(8.dp))
        Text(
            text = L("メールのアプリが開きます。"),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("布施"))
        // fuse controls the dialog below. It is opened by the button and closed by either the
        // confirm text or a dismiss.
        val fuse = remember { mutableStateOf(false) }
        if (fuse.value) {
            AlertDialog(
                onDismissRequest = { setFuseVisible(fuse, false) },
                confirmButton = { fuseClosingLink(zen, fuse) },
                title = { fuseActivateTitle(zen) },
                text = { fuseMessage(zen) },
                containerColor = zen.paperRaised,
            )
        }
        Spacer(Modifier.height(8.dp))
        PaperButton(L("布施する")) { setFuseVisible(fuse, true) }

        Spacer(Modifier.height(26.dp))

        Text(
            text = L("ほかの台でも"),
            color = zen.inkSoft,
            fontSize = zenPt(11f),
            letterSpacing = zenTracking(2f),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = L("iPhone・Android・Mac・Windows の四つで、同じものが動きます"),
            color = zen.inkFaint,
            fontSize = zenPt(12f),
        )
        // The visible text comes from HowTo.SITE_LINK, and the tap opens a fixed address in the
        // browser through Zen.instance.care.
        Text(
            text = HowTo.SITE_LINK,
            modifier = Modifier
                .clickableNoRipple { Zen.instance.care.openBrowser("https://app-site.example/") }
                .padding(vertical = 8.dp),
            color = zen.moss,
            fontSize = zenPt(12f),
        )

        Spacer(Modifier.height(20.dp))

        // 版・通し・組み立ての打刻。
        Text(
            text = L("版 {0}・通し {1}（{2} 組み立て）", BuildStamp.VERSION, BuildStamp.SERIAL, stampShown(BuildStamp.BUILT_AT)),
            color = zen.inkFaint,
            fontSize = zenPt(10f),
        )
        // The build stamp above fills three slots: version, serial and build time as formatted by
        // stampShown.
        Text(
            text = L("通しは、どの台で版が上がっても増えます。"),
            color = zen.inkGhost,
            fontSize = zenPt(10f),
        )

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * GlossaryScreen wraps GlossaryScreenContent in a Sheet titled with the glossary name.
 */
@Composable
fun GlossaryScreen(onClose: () -> Unit) {
    val zen = LocalZen.current
    Sheet(L("言葉のしおり"), onClose) {
        GlossaryScreenContent(zen)
    }
}

/**
 * HowToScreen passes onOpenSettings down, so section links can switch to settings. The default
 * does nothing.
 */
@Composable
fun HowToScreen(onClose: () -> Unit, onOpenSettings: () -> Unit = {}) {
    val zen = LocalZen.current
    Sheet(L("使い方"), onClose) {
        HowToScreenContent(zen, onOpenSettings)
    }
}

/**
 * ZenHr draws a 1 dp hairline across the full width. indentStart moves only its starting edge
 * inward.
 */
@Composable
fun ZenHr(indentStart: Dp = 0.dp) {
    val z = LocalZen.current
    Box(Modifier.fillMaxWidth().padding(start = indentStart).height(1.dp).background(z.hairline))
}

// 用語の一行。タップで詳細の開閉
@Composable
fun GlossaryRow(entry: Glossary.Entry) {
    // Each row keeps its own open flag. Rows are not linked, so several can be open at once.
    val zen = LocalZen.current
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
            // The weighted spacer pushes entry.place to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(entry.place, color = zen.inkFaint, fontSize = zenPt(10f))
        }
        Spacer(Modifier.height(2.dp))
        Text(entry.meaning, color = zen.inkSoft, fontSize = zenPt(12f), lineHeight = zenPt(18f))
        // When open, the detail is shown beside a vertical hairline even if it is blank. The
        // read-more hint appears only while closed and only when there is non-blank detail.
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

// Full-screen sheet with a centered title, a close action and scrollable content.
@Composable
fun Sheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Sheet is a full-screen column on paper. Safe-drawing insets are applied before the
    // horizontal and vertical padding, so the padding sits inside the insets. The title bar stays
    // fixed, and only the content column scrolls.
    val zen = LocalZen.current
    Column(
        Modifier
            .fillMaxSize()
            .background(zen.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 12.dp),
    ) {
        Box(Modifier.fillMaxWidth()) {
            // The title is centred across the full width, and the close text sits at the end of
            // the same box, so long titles can run under it.
            Text(title, Modifier.align(Alignment.Center), color = zen.ink, fontSize = zenPt(16f), fontWeight = FontWeight.Medium)
            Text(
                L("閉じる"), Modifier.align(Alignment.CenterEnd).clickableNoRipple(onClose).padding(8.dp),
                color = zen.inkFaint, fontSize = zenPt(13f),
            )
        }
        Spacer(Modifier.height(18.dp))
        Column(Modifier.verticalScroll(rememberScrollState())) { content() }
    }
}

/**
 * sweepHint asks Shikunichi.next() for the coming date. If there is none, it returns the hint
 * without a date; otherwise it adds the month and day in the Japanese or English pattern.
 */
private fun sweepHint(): String {
    val next: Date = Shikunichi.next()
        ?: return L("顧みと払いに入ります。四九日でなくても構いません。\n四九日そのものは、これまでどおり暦のとおりに来ます。")
    val fmt = if (Lang.isJapanese) SimpleDateFormat("M月d日", Locale.JAPAN)
              else SimpleDateFormat("MMM d", Locale.ENGLISH)
    return L("顧みと払いに入ります。四九日でなくても構いません。\n四九日そのものは、これまでどおり暦のとおりに来ます（次は {0}）。", fmt.format(next))
}

/**
 * Section draws a small caption followed by a fixed 8 dp gap. Callers add the space before it
 * themselves.
 */
@Composable
internal fun Section(title: String) {
    val z = LocalZen.current
    Text(title, color = z.inkSoft, fontSize = zenPt(12f))
    Spacer(Modifier.height(8.dp))
}

/**
 * Toggle tells the caller the inverse of value and never changes it itself, so the caller must
 * feed the new value back in for the mark to change.
 */
@Composable
internal fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    val z = LocalZen.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickableNoRipple { onChange(!value) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark is filled moss when on and paper when off, with the same hairline ring in both
        // states.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(if (value) z.moss else z.paper)
                .border(1.dp, z.hairline, CircleShape),
        )
        Spacer(Modifier.width(10.dp))
        Text(label, color = z.ink, fontSize = zenPt(14f))
    }
}

// ---------- 小部品 ----------

@Composable
fun Stepper(label: String, value: Int, range: IntRange, step: Int, unit: String = "分", onChange: (Int) -> Unit) {
    // The value label puts unit straight after the number. Tapping plus or minus always calls
    // onChange, even at the edge, with the clamped result.
    val zen = LocalZen.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = zen.ink, fontSize = zenPt(14f))
        // dec and inc are remembered per value, step, range and callback. For example, with value
        // 12, range 4..12 and step 1, inc gives 13, which is clamped to 12, so onChange(12) is
        // called and nothing changes.
        val dec = remember(onChange, value, step, range) { { onChange((value - step).coerceIn(range)) } }
        Text("−", Modifier.clickableNoRipple(onClick = dec)
            .padding(horizontal = 14.dp, vertical = 4.dp), color = zen.inkSoft, fontSize = zenPt(20f))
        Text(L("{0}$unit", value), color = zen.ink, fontSize = zenPt(14f))
        val inc = remember(onChange, value, step, range) { { onChange((value + step).coerceIn(range)) } }
        Text("＋", Modifier.clickableNoRipple(onClick = inc)
            .padding(horizontal = 14.dp, vertical = 4.dp), color = zen.inkSoft, fontSize = zenPt(20f))
    }
}

// The sync row's text and click handling, the settings change handlers and the fuse section,
// with the one-line state setters they use:
private fun isSyncBusy(busy: MutableState<Boolean>): Boolean = busy.value
/**
 * The setter functions that follow each write a single state object, so the handlers below read as
 * state-then-settings pairs.
 */
private fun setSyncBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setFocusVisualState(visual: MutableState<String>, s: String) { visual.value = s }
private fun setFuseVisible(fuseVisible: MutableState<Boolean>, value: Boolean) { fuseVisible.value = value }
private fun setPreparesState(prepares: MutableState<Boolean>, value: Boolean) { prepares.value = value }
private fun setPromptsState(prompts: MutableState<Boolean>, value: Boolean) { prompts.value = value }
private fun setMorningState(morning: MutableIntState, value: Int) { morning.intValue = value }
private fun setEveningState(evening: MutableIntState, value: Int) { evening.intValue = value }
private fun setSoundOnState(soundOn: MutableState<Boolean>, value: Boolean) { soundOn.value = value }
private fun setAmbienceState(ambience: MutableState<Ambience>, value: Ambience) { ambience.value = value }
private fun setBellState(bell: MutableState<Bell>, value: Bell) { bell.value = value }
private fun setPlanNoticesState(planNotices: MutableState<Boolean>, value: Boolean) { planNotices.value = value }
private fun setVolumeState(volume: MutableFloatState, value: Float) { volume.floatValue = value }

/* ---- 同期ボタン ---------------------------------------------------------- */

@Composable
private fun syncRowTitle(zen: ZenColors) {
    // Shows the cross-device caption in ink at 14 pt.
    Text(L("端末をまたぐ"), color = zen.ink, fontSize = zenPt(14f))
}

/**
 * Shows the given text in soft ink at 12 pt.
 */
@Composable
private fun syncRowDetail(text: String, zen: ZenColors) {
    Text(text, color = zen.inkSoft, fontSize = zenPt(12f))
}

/**
 * The busy check and the busy set both run on the caller's thread before the launch, so a second
 * tap in the same frame is turned away. The sync itself runs on Dispatchers.IO. syncNowAndReport
 * receives busy and result, which lets it change the button label and open the result dialog in
 * SyncRow.
 */
private fun onSyncClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    app: Zen,
    result: MutableState<String?>,
) {
    if (isSyncBusy(busy)) return
    setSyncBusy(busy, true)
    scope.launch(Dispatchers.IO) {
        syncNowAndReport(app, busy, result)
    }
}

/* ---- 設定の変更ハンドラ---- */

private fun onPreparesChange(settings: Settings, prepares: MutableState<Boolean>, v: Boolean) {
    // The local state is set first for the redraw, then the setting itself.
    setPreparesState(prepares, v); settings.prepares = v
}

private fun onSoundChange(settings: Settings, soundOn: MutableState<Boolean>, v: Boolean) {
    setSoundOnState(soundOn, v); settings.soundEnabled = v
}

/**
 * After storing the choice, the new bell is struck once with the focus phase, so each tap plays a
 * sample of it.
 */
private fun onBellSelect(b: Bell, settings: Settings, bell: MutableState<Bell>) {
    setBellState(bell, b); settings.bell = b
    // 種類を選んだら鳴らして聴き比べさせる。
    Chime.strike(Phase.Focus)
}

/**
 * A running ambience is stopped and handed back to updateAmbience only when something is playing,
 * so choosing a sound while silent does not start playback.
 */
private fun onAmbienceSelect(a: Ambience, settings: Settings, ambience: MutableState<Ambience>) {
    setAmbienceState(ambience, a); settings.ambience = a
    // 鳴っている最中に種類を切り替えたら、いったん止めて Zen 側に反映させる。
    if (AmbiencePlayer.isPlaying) {
        // This also ends a running preview without clearing the previewing flag, so the button
        // label can still read stop.
        AmbiencePlayer.stop()
        Zen.instance.updateAmbience()
    }
}

/**
 * The volume is pushed to AmbiencePlayer on every slider move, whether or not anything is playing.
 */
private fun onAmbienceVolumeChange(settings: Settings, volume: MutableFloatState, v: Float) {
    setVolumeState(volume, v); settings.ambienceVolume = v
    // 再生中の音量にもすぐ反映する。
    AmbiencePlayer.setVolume(v)
}

/**
 * Stores the chosen focus visual string in the local state and then in settings. It is not checked
 * against the allowed values.
 */
private fun onFocusVisualSelect(
    v: String,
    settings: Settings,
    visual: MutableState<String>,
) {
    setFocusVisualState(visual, v)
    settings.focusVisual = v
}

/**
 * settings is written before updatePlanNotices is called, so that call sees the new value if it
 * reads settings.
 */
private fun onPlanNoticesChange(settings: Settings, planNotices: MutableState<Boolean>, v: Boolean) {
    setPlanNoticesState(planNotices, v); settings.planNotices = v
    // This runs for both on and off, so turning the switch off also goes through the same update.
    Zen.instance.updatePlanNotices()
}

/**
 * As with plan notices, the setting is written before applyDayPrompts is called, and the same
 * order holds for the two hour handlers.
 */
private fun onDayPromptsChange(settings: Settings, prompts: MutableState<Boolean>, v: Boolean) {
    setPromptsState(prompts, v); settings.dayPrompts = v; Zen.instance.applyDayPrompts()
}

private fun onMorningHourChange(settings: Settings, morning: MutableIntState, v: Int) {
    setMorningState(morning, v); settings.morningHour = v; Zen.instance.applyDayPrompts()
}

private fun onEveningHourChange(settings: Settings, evening: MutableIntState, v: Int) {
    setEveningState(evening, v); settings.eveningHour = v; Zen.instance.applyDayPrompts()
}

/**
 * The confirm text of the fuse dialog does the same as a dismiss: it sets the visibility flag to
 * false.
 */
@Composable
private fun fuseClosingLink(zen: ZenColors, fuseVisible: MutableState<Boolean>) {
    Text(
        Fuse.CLOSING,
        color = zen.moss,
        fontSize = zenPt(13f),
        modifier = Modifier
            .clickableNoRipple { setFuseVisible(fuseVisible, false) }
            .padding(12.dp),
    )
}

/**
 * Shows the dialog title in ink at 14 pt.
 */
@Composable
private fun fuseActivateTitle(zen: ZenColors) {
    Text(L("布施（ふせ）"), color = zen.ink, fontSize = zenPt(14f))
}

/**
 * Shows Fuse.MESSAGE with a 20 pt line height, so longer text stays readable in the dialog.
 */
@Composable
private fun fuseMessage(zen: ZenColors) {
    Text(
        Fuse.MESSAGE,
        color = zen.inkSoft,
        fontSize = zenPt(12f),
        lineHeight = zenPt(20f),
    )
}

// 用語集シートの中身。
@Composable
private fun ColumnScope.GlossaryScreenContent(zen: ZenColors) {
    // One GlossaryRow is listed per entry, in the order Glossary.entries gives.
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
    onOpenSettings: () -> Unit,
) {
    // For each section, a heading and bulleted lines are shown. A link, if present, goes to
    // settings through onOpenSettings. A web entry shows its own text but always opens HowTo.SITE.
    for (section in HowTo.sections) {
        Spacer(Modifier.height(14.dp))
        Text(section.title, color = zen.inkSoft, fontSize = zenPt(11f), letterSpacing = zenTracking(2f))
        Spacer(Modifier.height(6.dp))
        for (line in section.lines) {
            Row(
                modifier = Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("・", color = zen.inkGhost, fontSize = zenPt(13f))
                Spacer(Modifier.width(6.dp))
                Text(line, color = zen.ink, fontSize = zenPt(13f))
            }
        }
        // The link text is whatever the section supplies. The tap ignores it and calls
        // onOpenSettings.
        section.link?.let { l ->
            Text(
                l,
                modifier = Modifier.clickableNoRipple(onOpenSettings).padding(vertical = 8.dp),
                color = zen.moss, fontSize = zenPt(12f),
            )
        }
        // The click lambda is remembered at this point in composition, so it is built once and
        // reused.
        section.web?.let { url ->
            val open = remember { { Zen.instance.care.openBrowser(HowTo.SITE) } }
            Text(url, modifier = Modifier.clickableNoRipple(open).padding(vertical = 8.dp),
                color = zen.moss, fontSize = zenPt(12f))
        }
    }
    Spacer(Modifier.height(24.dp))
}
