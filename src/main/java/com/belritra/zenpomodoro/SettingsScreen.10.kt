package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/// 設定の画面。
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val z = Zen.instance
    val settings = z.settings
    val zen = Type.palette

    // Each value is read from settings once, when the sheet enters composition. Every handler
    // below writes both the local state and settings. The local state redraws the screen, and
    // settings keeps the choice. A change made to settings elsewhere while the sheet is open does
    // not show here.
    var prepares by remember { mutableStateOf(settings.preparesBeforeFocus) }
    var prompts by remember { mutableStateOf(settings.promptsOn) }
    var morning by remember { mutableIntStateOf(settings.promptMorningHour) }
    var evening by remember { mutableIntStateOf(settings.promptEveningHour) }
    var soundOn by remember { mutableStateOf(settings.soundEnabled) }
    var ambience by remember { mutableStateOf(settings.ambience) }
    var bell by remember { mutableStateOf(settings.bell) }
    var planNotices by remember { mutableStateOf(settings.planPings) }
    var volume by remember { mutableFloatStateOf(settings.ambienceVolume) }

    Sheet(onClose) {
        Section(L("読みもの"))
        // The sheet closes before the glossary opens.
        PaperButton(L("言葉のしおり")) { onClose(); Zen.instance.openGlossary() }
        Spacer(Modifier.height(8.dp))
        // 使い方ガイド三枚を、もう一度ひらき直す。
        PaperButton(L("初めの三枚を、もう一度")) {
            // The flag is cleared before the sheet closes, so the intro is due again once it is
            // gone.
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
        Toggle(
            label = L("始める前に、身・息・心を調える"),
            checked = prepares,
        ) { v ->
            prepares = v
            settings.preparesBeforeFocus = v
        }
        Text(
            text = L("進み方を選んだあと、調身・調息・調心を順に踏んでから走り出します。\n終えたばかりで次へ入るときは、まだ調っているので飛ばします。"),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(22.dp))

        Section(L("音"))
        Toggle(L("区切りの終わりに鐘を撞く"), soundOn) { v ->
            soundOn = v
            settings.soundEnabled = v
        }
        // The bell list shows only while sound is on. The chosen bell stays in settings while
        // hidden.
        if (soundOn) {
            Spacer(Modifier.height(6.dp))
            Bell.entries.forEach { kind ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clickableNoRipple {
                            bell = kind
                            settings.bell = kind
                        }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (kind == bell) zen.vermilion else zen.inkGhost),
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
        Ambience.entries.forEach { kind ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickableNoRipple {
                        ambience = kind
                        settings.ambience = kind
                    }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (kind == ambience) zen.vermilion else zen.inkGhost),
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(kind.title, color = zen.ink, fontSize = zenPt(14f))
                    Text(kind.detail, color = zen.inkFaint, fontSize = zenPt(11f))
                }
            }
        }

        // 音量と試聴。「なし」では出さない。
        if (ambience != Ambience.None) {
            Spacer(Modifier.height(10.dp))
            Text(L("音量"), color = zen.inkSoft, fontSize = zenPt(12f))
            // With no valueRange given, the Slider runs 0f–1f. Every drag step writes to settings.
            Slider(
                value = volume,
                onValueChange = { nv ->
                    volume = nv
                    settings.ambienceVolume = nv
                },
            )
            var previewing by remember { mutableStateOf(false) }
            // Keyed on previewing, so each change restarts this effect. Turning it false cancels a
            // pending delay, which keeps an old timer from cutting off a later preview. Leaving
            // this branch, as when None is picked, drops both the flag and the effect.
            LaunchedEffect(previewing) {
                if (previewing) {
                    // After 4.8 s the preview ends by itself. updateAmbience runs after stop so
                    // the app's own ambience choice takes over again. Setting the flag false
                    // re-keys the effect, and the false branch does nothing.
                    kotlinx.coroutines.delay(4_800)
                    AmbiencePlayer.stop()
                    Zen.instance.updateAmbience()
                    previewing = false
                }
            }
            Text(
                text = if (previewing) L("止める") else L("試す"),
                modifier = Modifier
                    .clickableNoRipple {
                        // A tap while previewing stops at once, on the same path as the timeout.
                        // The None check repeats the outer guard, so this tap never starts with
                        // None.
                        if (previewing) {
                            AmbiencePlayer.stop()
                            Zen.instance.updateAmbience()
                            previewing = false
                        } else if (ambience != Ambience.None) {
                            AmbiencePlayer.start(ambience, volume)
                            previewing = true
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
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The highlight compares Type.scale with these literals by exact float equality. A
            // scale set to any other value highlights none of the four.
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
        var visual by remember { mutableStateOf(settings.focusVisual) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These strings are passed to setFocusVisualValue and compared with the value read
            // from settings.focusVisual. They must match the values that property holds, or no
            // option shows as chosen.
            listOf("incense" to L("線香"), "ring" to L("円相")).forEach { (value, label) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .border(
                            1.dp,
                            if (visual == value) zen.vermilion else zen.hairline,
                            RoundedCornerShape(20.dp),
                        )
                        .clickableNoRipple {
                            // The setting is written first, and then the local state that draws
                            // the border.
                            settings.setFocusVisualValue(value)
                            visual = value
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (visual == value) zen.vermilion else zen.inkSoft,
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
        Toggle(L("置いた時刻の少し前に、そっと知らせる"), planNotices) { v ->
            planNotices = v
            settings.setPlanPingsValue(v)
        }
        // 5 fills {0}, so the text reads five minutes.
        Text(
            text = L(
                "時刻まで決めて置いたものだけ、{0}分前に一度きり。\n" +
                    "坐っているあいだは出しません ── 坐っている人を呼び戻さないので。",
                5,
            ),
            color = zen.inkFaint,
            fontSize = zenPt(11f),
        )

        Spacer(Modifier.height(10.dp))

        // 朝と暮れの問いかけ。
        Toggle(L("朝と暮れに、問いかけを届ける"), prompts) { v ->
            prompts = v
            settings.setPromptsOnValue(v)
        }
        // Hiding the steppers when prompts are off leaves the saved hours as they are.
        if (prompts) {
            // The ranges keep morning at 4–12 and evening at 16–23, so the morning hour always
            // comes before the evening one. The step is one hour.
            Stepper(L("朝"), morning, 4..12, 1, "時") { v ->
                morning = v
                settings.promptMorningHour = v
            }
            Stepper(L("暮"), evening, 16..23, 1, "時") { v ->
                evening = v
                settings.promptEveningHour = v
            }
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
        // The sweep begins first, and then the sheet closes.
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
        // copied is never reset, so the label stays "写しました" until the sheet is composed again.
        var copied by remember { mutableStateOf(false) }
        val clipboard = LocalClipboardManager.current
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
        var fuse by remember { mutableStateOf(false) }
        if (fuse) {
            AlertDialog(
                onDismissRequest = { fuse = false },
                confirmButton = {
                    Text(
                        text = L("閉じる"),
                        modifier = Modifier.clickableNoRipple {
                            fuse = false
                        }.padding(8.dp),
                        color = zen.vermilion,
                        fontSize = zenPt(13f),
                    )
                },
                title = { Text(L("布施"), color = zen.ink, fontSize = zenPt(15f)) },
                text = {
                    Text(
                        L("お気持ちを、ありがとうございます。"),
                        color = zen.inkSoft,
                        fontSize = zenPt(11f),
                    )
                },
                containerColor = zen.paperRaised,
            )
        }
        Spacer(Modifier.height(8.dp))
        PaperButton(L("布施する")) { fuse = true }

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
            text = L("版 {0}・通し {1}（{2} 組み立て）", Device.version, Device.serial, stampShown(Device.builtAt)),
            color = zen.inkFaint,
            fontSize = zenPt(10f),
        )
        Text(
            text = L("通しは、どの台で版が上がっても増えます。"),
            color = zen.inkGhost,
            fontSize = zenPt(10f),
        )

        Spacer(Modifier.height(30.dp))
    }
}
