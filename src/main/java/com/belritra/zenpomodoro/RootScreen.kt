/*
 * Builds the app's root screen: a first-run intro, or else a tab bar over one of four pages with a
 * row of drawn knobs at the bottom, any of which a full-screen sheet can replace. RootScreen keeps
 * the chosen tab and sheet in remembered local state. Several LaunchedEffect blocks react to
 * values read from Zen.instance (a pending task name, a glossary request, a sweep in progress) by
 * switching tab or sheet. Child screens get the engine and stores passed straight through and
 * report back through callbacks, most of which set engine.taskTitle and return to the Shikan tab.
 * The knobs are small Canvas composables whose drawing and accessibility labels live in private
 * DrawScope and SemanticsPropertyReceiver extensions.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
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
    // seenIntro is seeded from settings once, and onFinish writes both the stored flag and this
    // local state. The intro is then skipped on later launches, and the current composition moves
    // past it at once.
    if (!seenIntro) {
        IntroScreen(onFinish = { settings.hasSeenIntro = true; seenIntro = true })
        return
    }
    val zen = LocalZen.current
    // The raw density factor converts the 40 dp-per-hour spacing used by the scroll effect below
    // into pixels.
    val density = LocalDensity.current.density

    // Every callback below changes what is on screen by assigning these two values; nothing
    // outside this composable holds them.
    var tab by remember { mutableStateOf(Tab.Shikan) }
    var sheet by remember { mutableStateOf(Sheet.None) }

    // 通知から渡された作業名で止観の面へ切り替え（要求を受け取ったら合図を消す）
    val takeFromNotice = Zen.instance.pendingTake.value
    // Keyed on the pending name, so the effect reruns each time it changes. Clearing it at the end
    // relaunches the effect with null, which does nothing. Closing any sheet matters because an
    // open sheet replaces the whole screen and would hide the Shikan page.
    LaunchedEffect(takeFromNotice) {
        if (takeFromNotice != null) {
            engine.dismissFinished()
            engine.taskTitle = takeFromNotice
            tab = Tab.Shikan
            sheet = Sheet.None
            Zen.instance.pendingTake.value = null
        }
    }
    // 画面に出す禅の言葉は1つに決めておく
    val saying = remember { Sayings.random() }

    // 用語集を開く合図を受けて、用語集のシートを開く
    val glossaryRequest = Zen.instance.glossaryRequest
    // Keyed on the current value, so every change to glossaryRequest relaunches the effect. Only a
    // value above zero opens the sheet.
    LaunchedEffect(glossaryRequest) {
        if (Zen.instance.glossaryRequest > 0) sheet = Sheet.Glossary
    }

    // 整理が始まったら整理の面へ切り替える
    val sweeping = Zen.instance.sweeping
    // Only the change to non-null forces the Samu tab; when sweeping goes back to null, the tab is
    // left where it is.
    LaunchedEffect(sweeping) {
        if (Zen.instance.sweeping != null) tab = Tab.Samu
    }

    // 一日などの頁を開いたら、しばらく合わせていなければ合わせる
    LaunchedEffect(tab) {
        if (tab != Tab.Shikan) Zen.instance.syncIfStale()
    }

    // シートが開いているときは丸ごとそこを表示
    if (sheet != Sheet.None) {
        // Each sheet closes by setting sheet back to None, and HowTo can jump straight to
        // Settings. The return below skips the background, tabs and knobs entirely while a sheet
        // is up.
        when (sheet) {
            Sheet.Settings -> SettingsScreen(onClose = { sheet = Sheet.None })
            Sheet.Glossary -> GlossaryScreen(onClose = { sheet = Sheet.None })
            Sheet.HowTo -> HowToScreen(
                onClose = { sheet = Sheet.None },
                onOpenSettings = { sheet = Sheet.Settings },
            )
            Sheet.History -> HistoryPage(
                sessions = sessions,
                onClose = { sheet = Sheet.None },
            )
            else -> Unit
        }
        return
    }

    // The background is drawn first, beneath the column holding the tabs, the page and the knob
    // row.
    ZenBackground()
    Column(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Samu gets the marker dot whenever Zen.instance.needsSweep is true; otherwise no tab is
        // marked.
        TopRow(tab, if (Zen.instance.needsSweep) Tab.Samu else null, onSelect = { tab = it }, onSettings = { sheet = Sheet.Settings })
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
            // The meaning is found by matching tab.title against glossary words. When no entry
            // matches, opening shows nothing but the flipped arrow.
            val entry = Glossary.entries.firstOrNull { it.word == tab.title }
            if (entry != null) {
                Text(entry.meaning,
                    Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 24.dp),
                    color = zen.inkSoft, fontSize = zenPt(11f), textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(L("ほかの言葉も見る"),
                    Modifier.align(Alignment.CenterHorizontally)
                        .clickableNoRipple { meaningOpen = false; sheet = Sheet.Glossary }
                        .padding(4.dp),
                    color = zen.moss, fontSize = zenPt(11f))
            }
        }
        Spacer(Modifier.height(18.dp))
        // 準備が進んでいるあいだは、準備の画面が面を引き受ける（下端の入口も出さない）
        val preparing = Zen.instance.preparing
        // While preparing is non-null, the tab pages, the scroll effect and the bottom knob row
        // are all left out of the composition. Skip and cancel go straight to Zen.instance.
        if (preparing != null) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PreparationScreen(
                    step = preparing.step,
                    title = engine.taskTitle,
                    onSkip = { Zen.instance.skipPreparation() },
                    onCancel = { Zen.instance.cancelPreparation() },
                )
            }
        } else {
        // 一日の面では、今の刻の少し前（1時間=40dp）まで滑るようにおろす。
        // スクロールできるようになるまで、最大1.5秒待つ
        val scroll = rememberScrollState(0)
        // Keyed on tab, so it reruns on each tab change but acts only on Ichinichi.
        LaunchedEffect(tab) {
            if (tab == Tab.Ichinichi) {
                var waited = 0
                // Polls every 50 ms while the scroll range is zero or less. After 1500 ms (30
                // polls) it stops waiting and scrolls anyway.
                while (scroll.maxValue <= 0 && waited < 1500) {
                    delay(50); waited += 50
                }
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // Sets the top of the view three hours before the current hour, clamped at
                // midnight. At 10:00, topHour is 7 and at density 2.75 the target is 7 × 40 × 2.75
                // = 770 px; at 02:00, topHour is 0 and the page scrolls to the top.
                val topHour = (hour - 3).coerceAtLeast(0)
                val target = (topHour * 40 * density).toInt()
                scroll.animateScrollTo(target)
            }
        }
        // On Ichinichi the Box gets no verticalScroll; the same scroll state is handed to
        // DayScreen as barsScroll instead. The other tabs scroll the whole Box with it.
        Box(Modifier.weight(1f)
            .then(if (tab == Tab.Ichinichi) Modifier else Modifier.verticalScroll(scroll)),
            contentAlignment = Alignment.TopStart) {
            when (tab) {
                Tab.Shikan -> FocusScreen(
                    engine = engine,
                    tasks = store,
                    sessions = sessions,
                    settings = settings,
                    saying = saying,
                    onOpenTasks = { tab = Tab.Samu },
                    onOpenSettings = { sheet = Sheet.Settings },
                )
                // Taking a task here writes its title into the engine and returns to Shikan; the
                // Samu and Gyoji pages use the same callback.
                Tab.Ichinichi -> DayScreen(
                    days = Zen.instance.days,
                    store = store,
                    barsScroll = scroll,
                    onTake = { title -> engine.taskTitle = title; tab = Tab.Shikan },
                )
                Tab.Samu -> {
                    val sweepingStep = Zen.instance.sweeping
                    // A non-null sweep step replaces the task list with the sweep flow. position
                    // is 1-based: sweepIndex 0 of 3 targets reads "1 / 3".
                    if (sweepingStep != null) {
                        // 整理の途中なら整理の画面
                        val app = Zen.instance
                        SweepScreen(
                            step = sweepingStep,
                            count = app.sweepTargets.size,
                            task = app.sweepingTask,
                            position = "${app.sweepIndex + 1} / ${app.sweepTargets.size}",
                            currentGuide = app.lastGuideText,
                            lookback = app.lookback,
                            words = app.lookbackWords,
                            onAdvance = { app.advanceSweep() },
                            onAnswer = { moved -> app.answerSweep(moved) },
                            onFinish = { app.endSweep(it) },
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
                    // Because remember sits inside the if, Isshin.of() is computed again each time
                    // the line reappears after being hidden.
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

@Composable
private fun TopRow(
    current: Tab,
    marked: Tab?,
    onSelect: (Tab) -> Unit,
    onSettings: () -> Unit,
) {
    // Full-width box so the centred TabBar row spans the screen.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        TabBar(current, marked, onSelect)
    }
}

/**
 * How-to knob: a small clickable canvas that draws its label with a
 * remembered text measurer in the soft ink colour.
 */
@Composable
private fun HowToKnob(onClick: () -> Unit) {
    // The style is rebuilt on each recomposition and passed into the draw block, which measures
    // "?" with it on every draw.
    val zen = LocalZen.current
    val measurer = rememberTextMeasurer()
    val style = TextStyle(color = zen.inkSoft, fontSize = zenPt(12f), fontWeight = FontWeight.Medium)
    // mergeDescendants = false keeps the label on this canvas node; the drawn "?" adds no text to
    // semantics.
    Canvas(
        modifier = Modifier
            .size(zenDp(34f))
            .semantics(mergeDescendants = false) { howToKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { howToKnobDraw(zen, measurer, style) }
}

/**
 * History knob, sibling to [HowToKnob] and [SettingsKnob]. Drawn slightly
 * smaller (34) than the Settings knob (38).
 */
@Composable
private fun HistoryKnob(onClick: () -> Unit) {
    val zen = LocalZen.current
    Canvas(
        modifier = Modifier
            .size(zenDp(34f))
            .semantics(mergeDescendants = false) { historyKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { historyKnobDraw(zen) }
}

/**
 * Unlike the other two knobs, it accepts a caller modifier, and its own size and click handling
 * are chained after it.
 */
@Composable
private fun SettingsKnob(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val zen = LocalZen.current
    Canvas(
        modifier = modifier
            .size(zenDp(38f))
            .semantics(mergeDescendants = false) { settingsKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { settingsKnobDraw(zen) }
}

private fun SemanticsPropertyReceiver.howToKnobSemantics() { contentDescription = L("使い方") }

/** 使い方ノブ — 円の中の「?」。 */
private fun DrawScope.howToKnobDraw(zen: ZenColors, measurer: TextMeasurer, style: TextStyle) {
    drawCircle(zen.inkSoft, radius = zenDp(10f).toPx(), center = center, style = Stroke(1.3.dp.toPx()))
    val laid = measurer.measure("?", style)
    // 字面の高さを文字サイズの 0.72 倍とみなし、基線から縦の中央に置く。
    val ink = style.fontSize.toPx() * 0.72f
    drawText(
        laid,
        topLeft = Offset(center.x - laid.size.width / 2f,
                         center.y + ink / 2f - laid.firstBaseline),
    )
}

private fun SemanticsPropertyReceiver.historyKnobSemantics() { contentDescription = L("記録") }

/** 記録ノブ — 三本の横線と左端の点でリストを表す。 */
private fun DrawScope.historyKnobDraw(zen: ZenColors) {
    // w is the figure's width, centred on the canvas, so x0 is its left edge.
    val w = zenDp(18f).toPx(); val x0 = center.x - w / 2f
    val gap = zenDp(5.5f).toPx()
    val stroke = 1.4.dp.toPx()
    // Three rows at center.y − gap, center.y and center.y + gap. Each row has a dot 1.4 dp in from
    // x0 and a line from x0 + zenDp(5) to the right edge x0 + w.
    for (i in -1..1) {
        val y = center.y + i * gap
        drawCircle(zen.inkSoft, radius = 1.4.dp.toPx(), center = Offset(x0 + 1.4.dp.toPx(), y))
        drawLine(zen.inkSoft, Offset(x0 + zenDp(5f).toPx(), y), Offset(x0 + w, y),
                 strokeWidth = stroke)
    }
}

private fun SemanticsPropertyReceiver.settingsKnobSemantics() { contentDescription = L("設定") }

/** 設定ノブ — 三本のスライダーの図。 */
private fun DrawScope.settingsKnobDraw(zen: ZenColors) {
    val strokeW = 1.4.dp.toPx()
    // Each pair is (row height as a fraction of the canvas, knob position along the track). The
    // track runs from 28% to 72% of the width, so knob 0.62 sits at 0.28 + 0.44 × 0.62 ≈ 0.553 of
    // the width.
    for ((yFrac, knob) in listOf(0.35f to 0.62f, 0.5f to 0.38f, 0.65f to 0.58f)) {
        val y = size.height * yFrac
        val x0 = size.width * 0.28f; val x1 = size.width * 0.72f
        drawLine(zen.inkSoft, Offset(x0, y), Offset(x1, y), strokeWidth = strokeW)
        drawCircle(zen.inkSoft, radius = 2.6.dp.toPx(), center = Offset(x0 + (x1 - x0) * knob, y))
    }
}

@Composable
private fun TabBar(current: Tab, marked: Tab?, onSelect: (Tab) -> Unit) {
    val zen = LocalZen.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top) {
        // Tabs appear in enum declaration order; the selected one differs only by font weight and
        // ink colour.
        Tab.entries.forEach { tab ->
            val selected = tab == current
            Box {
                Text(
                    tab.shownTitle,
                    modifier = Modifier
                        .clickableNoRipple { onSelect(tab) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    fontSize = zenPt(17f),
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    color = if (selected) zen.ink else zen.inkFaint,
                )
                // Small dot in the top-right corner of the marked tab.
                if (tab == marked) {
                    // The dot sits in the same Box as the label, overlapping the label's padding
                    // instead of taking layout space.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 8.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(zen.vermilion),
                    )
                }
            }
        }
    }
}
