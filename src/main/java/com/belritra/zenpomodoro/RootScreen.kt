package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Calendar

/**
 * 入口の振り分け。
 * ・初回のオープニング … settings.hasSeenIntro が無ければ、これだけが全画面
 * ・設定／用語集／使い方／歴史は、下端の小さな入口から開くシート
 */
@Composable
fun RootScreen(engine: PomodoroEngine, store: TaskStore, sessions: SessionStore, settings: Settings) {
    // 初回オープニングを最初の全画面にする（settings.hasSeenIntro が無い間だけ）
    var seenIntro by remember { mutableStateOf(settings.hasSeenIntro) }
    // Returning here keeps the rest of the screen out of composition until the intro ends. The
    // flag is saved to settings before local state flips, so the intro never shows again on the
    // next launch.
    if (!seenIntro) {
        IntroScreen(onDone = { settings.hasSeenIntro = true; seenIntro = true })
        return
    }
    val zen = LocalZen.current
    val density = LocalDensity.current.density

    var tab by remember { mutableStateOf(Tab.Shikan) }
    var sheet by remember { mutableStateOf(Sheet.None) }

    // 通知から渡された作業名で止観の面へ切り替え（要求を受け取ったら合図を消す）
    val takeFromNotice = Zen.instance.pendingTake.value
    // Keyed on the requested title. Clearing pendingTake after use means a later request with the
    // same title still changes the key and runs again.
    LaunchedEffect(takeFromNotice) {
        val p = takeFromNotice
        if (p != null) {
            // Any finished display is dismissed before the title is replaced, so the new title
            // shows on a fresh focus screen.
            engine.dismissFinished()
            engine.taskTitle = p
            tab = Tab.Shikan
            sheet = Sheet.None
            Zen.instance.pendingTake.value = null
        }
    }
    // 画面に出す禅の言葉は1つに決めておく
    val saying = remember { Sayings.random() }

    // 用語集を開く合図を受けて、用語集のシートを開く
    val glossaryRequest = Zen.instance.glossaryRequest
    // Keyed on the request counter, so each increment opens the glossary. A value of 0 never opens
    // it.
    LaunchedEffect(glossaryRequest) {
        if (Zen.instance.glossaryRequest > 0) sheet = Sheet.Glossary
    }

    // 整理が始まったら整理の面へ切り替える
    val sweeping = Zen.instance.sweeping
    // This only switches to Samu when sweeping becomes non-null. Ending the sweep leaves the tab
    // as it is.
    LaunchedEffect(sweeping) {
        if (Zen.instance.sweeping != null) tab = Tab.Samu
    }

    // シートが開いているときは丸ごとそこを表示
    if (sheet != Sheet.None) {
        // A sheet replaces the whole screen. State remembered below this return, such as the
        // scroll position and the open meaning line, is dropped while a sheet is shown. tab and
        // sheet are declared above it and survive.
        when (sheet) {
            Sheet.Settings -> SettingsScreen(
                settings = settings,
                onHistory = { sheet = Sheet.History },
                onClose = { sheet = Sheet.None },
            )
            Sheet.Glossary -> GlossaryScreen(onClose = { sheet = Sheet.None })
            Sheet.HowTo -> HowToScreen(
                onClose = { sheet = Sheet.None },
                onBack = { sheet = Sheet.Settings },
            )
            Sheet.History -> HistoryPage(
                sessions = sessions,
                onClose = { sheet = Sheet.None },
            )
            else -> Unit
        }
        return
    }

    ZenBackground()
    Column(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopRow(tab, if (Zen.instance.needsSweep) Tab.Samu else null, onTab = { tab = it }, onSettings = { sheet = Sheet.Settings })
        Spacer(Modifier.height(4.dp))

        // 面の一行。タップで言葉の意味を開閉する（面が変わると閉じる）
        var meaningOpen by remember(tab) { mutableStateOf(false) }
        Row(
            Modifier.align(Alignment.CenterHorizontally)
                .clickableNoRipple { meaningOpen = !meaningOpen }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tab.shownLine, color = zen.inkFaint, fontSize = zenPt(11f))
            Spacer(Modifier.width(4.dp))
            Text(if (meaningOpen) "▲" else "▼", color = zen.inkGhost, fontSize = zenPt(7f))
        }
        // 開いているときは、面の名の意味と用語集への入口を出す
        if (meaningOpen) {
            // The match is on tab.title, not on the shown line. With no matching entry, the open
            // state shows nothing.
            val entry = Glossary.entries.firstOrNull { it.word == tab.title }
            if (entry != null) {
                val softText = zen.inkSoft
                val mossText = zen.moss
                Text(entry.meaning,
                    Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 24.dp),
                    color = softText, fontSize = zenPt(11f), textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(L("ほかの言葉も見る"),
                    Modifier.align(Alignment.CenterHorizontally)
                        .clickableNoRipple { meaningOpen = false; sheet = Sheet.Glossary }
                        .padding(4.dp),
                    color = mossText, fontSize = zenPt(11f))
            }
        }
        Spacer(Modifier.height(18.dp))
        // 準備が進んでいるあいだは、準備の画面が面を引き受ける（下端の入口も出さない）
        val preparing = Zen.instance.preparing
        // The bottom row of knobs sits inside the else branch, so it is hidden during preparation.
        if (preparing != null) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PreparationScreen(
                    step = preparing.step,
                    taskTitle = engine.taskTitle,
                    onSkip = { Zen.instance.skipPreparation() },
                    onCancel = { Zen.instance.cancelPreparation() },
                )
            }
        } else {
        // 一日の面では、今の刻の少し前（1時間=40dp）まで滑るようにおろす。
        // スクロールできるようになるまで、最大1.5秒待つ
        val scroll = rememberScrollState(0)
        // This reruns on every tab change but only acts on Ichinichi. It polls every 50ms, at most
        // 30 times, until the content can scroll, then scrolls anyway. For example, at 14:00 it
        // targets (14-3)*40 = 440dp, which is 1210px at density 2.75. Before 03:00 the target is
        // 0.
        LaunchedEffect(tab) {
            if (tab == Tab.Ichinichi) {
                var waited = 0
                while (scroll.maxValue <= 0 && waited < 1500) {
                    delay(50); waited += 50
                }
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                val yaruru = (hour - 3).coerceAtLeast(0)
                val target = (yaruru * 40 * density).toInt()
                scroll.animateScrollTo(target)
            }
        }
        // Ichinichi gets no verticalScroll here. The same ScrollState is handed to DayScreen as
        // barsScroll instead, so one state never drives two scroll containers.
        Box(Modifier.weight(1f)
            .then(if (tab == Tab.Ichinichi) Modifier else Modifier.verticalScroll(scroll)),
            contentAlignment = Alignment.TopStart) {
            when (tab) {
                Tab.Shikan -> FocusScreen(
                    engine = engine,
                    store = store,
                    sessions = sessions,
                    settings = settings,
                    saying = saying,
                    onSamu = { tab = Tab.Samu },
                    onSettings = { sheet = Sheet.Settings },
                )
                Tab.Ichinichi -> DayScreen(
                    days = Zen.instance.days,
                    store = store,
                    barsScroll = scroll,
                    onTake = { title -> engine.taskTitle = title; tab = Tab.Shikan },
                )
                Tab.Samu -> {
                    val sweepingStep = Zen.instance.sweeping
                    if (sweepingStep != null) {
                        // 整理の途中なら整理の画面
                        val app = Zen.instance
                        SweepScreen(
                            step = sweepingStep,
                            toCheck = app.sweepTargets.size,
                            taskName = app.sweepingTask,
                            counter = "${app.sweepIndex + 1} / ${app.sweepTargets.size}",
                            guideText = app.lastGuideText,
                            lookback = app.lookback,
                            lookbackWords = app.lookbackWords,
                            onAdvance = { app.advanceSweep() },
                            onAnswer = { moved -> app.answerSweep(moved) },
                            onNote = { t -> app.openNote(t) },
                            onCancel = { app.cancelSweep() },
                        )
                    } else {
                        TasksScreen(
                            store = store,
                            onTake = { title -> engine.taskTitle = title; tab = Tab.Shikan },
                        )
                    }
                }
                Tab.Gyoji -> DailyScreen(
                    store = store,
                    onTake = { title -> engine.taskTitle = title; tab = Tab.Shikan },
                )
            }
        }

        // 下端の入口（使い方・歴史・設定）
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // 作業中／終了表示中の止観の面では、今日の線を出さない
                if (tab != Tab.Shikan || (engine.mode == null && engine.finished == null)) {
                    // With no key, this is computed once per entry into this branch. It is only
                    // recomputed after the branch leaves composition and comes back.
                    val isshin = remember { Isshin.of() }
                    TodaySanshinLine(isshin)
                }
            }
            HowToKnob(onClick = { sheet = Sheet.HowTo })
            HistoryKnob(onClick = { sheet = Sheet.History })
            SettingsKnob(onClick = { sheet = Sheet.Settings })
        }
        }
    }
}
