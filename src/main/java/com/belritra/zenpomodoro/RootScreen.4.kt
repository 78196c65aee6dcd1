package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// true＝上部の TopRow、false＝下部の TabBar でタブを切り替える。
internal val UI_TOP_TABS = true

// タブバー(UI_TOP_TABS=false のとき)の高さ。
internal val TAB_BAR_HEIGHT = 44.dp

@Composable
fun RootScreen(
    engine: PomodoroEngine,
    store: TaskStore,
    sessions: SessionStore,
    settings: Settings,
) {
    // Keyed on store, engine and settings, so a new Zen is built whenever any of them changes;
    // sweepState is read again on every recomposition.
    val app = remember(store, engine, settings) { Zen(store, engine, settings) }
    val sweep = app.sweepState
    // ユーザーが開いているタブ。
    var tab by remember { mutableStateOf(Tab.Shikan) }
    // 完了報酬の「点」が打たれているタブ。開く（＝見る）とクリアされ、次の打点まで残る。
    var markedTabState by remember { mutableStateOf<Tab?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    // 報酬の点を消すのはここだけ。
    LaunchedEffect(tab) { markedTabState = markedTabState.markedUnless(tab) }

    Column(Modifier.fillMaxSize()) {
        // Exactly one of TopRow or TabBar is shown, and both read the same marked tab.
        if (UI_TOP_TABS) {
            TopRow(tab, markedTabState, onSelect = { tab = it }, onSettings = { showSettings = true })
        }
        // weight(1f) gives the screen whatever height the tab row or bar leaves.
        Box(Modifier.weight(1f)) {
            when (tab) {
                Tab.Shikan -> {
                    // All three start callbacks run the same steps: dismissFinished, then
                    // setTaskTitle, then switch to Shikan. Keep them in step. Here the tab
                    // assignment changes nothing, because Shikan is already open.
                    ShikanScreen(engine, onPick = { title ->
                        engine.dismissFinished()
                        engine.setTaskTitle(title)
                        tab = Tab.Shikan
                    })
                    // The card is drawn in the same Box after ShikanScreen, so it lies on top of
                    // it. It shows only on this tab and only while sweepState is non-null.
                    sweep?.let { current ->
                        SweepCard(
                            current,
                            onAnswer = { app.answerSweep(it) },
                            onEnd = { app.endSweep(it) },
                        )
                    }
                }
                Tab.Todo -> TodoScreen(store, onStart = { title ->
                    engine.dismissFinished()
                    engine.setTaskTitle(title)
                    tab = Tab.Shikan
                })
                Tab.History -> HistoryScreen(sessions, onStart = { title ->
                    engine.dismissFinished()
                    engine.setTaskTitle(title)
                    tab = Tab.Shikan
                })
            }
        }
        if (!UI_TOP_TABS) {
            TabBar(tab, markedTabState, onSelect = { tab = it })
        }
    }
    // This is placed outside the Column, so it draws over the tabs. Only TopRow has a settings
    // knob, so with UI_TOP_TABS false nothing sets showSettings.
    if (showSettings) {
        SettingsScreen(settings, onClose = { showSettings = false })
    }
}

@Composable
private fun TopRow(
    current: Tab,
    marked: Tab?,
    onSelect: (Tab) -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TodoTab(current, marked, onSelect)
        Spacer(Modifier.width(28.dp))
        HistoryTab(current, marked, onSelect)
        Spacer(Modifier.weight(1f))
        SettingsKnob(onClick = onSettings)
    }
}

/** 使い方ノブ — 円の中の「?」。 */
@Composable
private fun HowToKnob(onClick: () -> Unit) {
    val zen = ZenPalette.current
    val measurer = rememberTextMeasurer()
    val style = SerifZen(10.sp, color = zen.inkSoft)
    Canvas(
        Modifier
            .size(44.dp)
            .semantics { contentDescription = L("使い方") }
            .clickable(onClick = onClick),
    ) {
        drawCircle(zen.inkSoft, radius = zenDp(10f).toPx(), center = center, style = Stroke(1.3.dp.toPx()))
        val laid = measurer.measure("?", style)
        // 字面の高さを文字サイズの 0.72 倍とみなし、基線から縦の中央に置く。
        val ink = style.fontSize.toPx() * 0.72f
        // The baseline goes at center.y + ink / 2, so the glyph body spans center.y ± ink / 2. For
        // example, at 10sp and 2x density, ink = 20 × 0.72 = 14.4px, so the baseline sits 7.2px
        // below the centre.
        drawText(
            laid,
            topLeft = Offset(center.x - laid.size.width / 2f,
                             center.y + ink / 2f - laid.firstBaseline),
        )
    }
}

/** 記録ノブ — 三本の横線と左端の点でリストを表す。 */
@Composable
private fun HistoryKnob(onClick: () -> Unit) {
    val zen = ZenPalette.current
    Canvas(
        Modifier
            .size(44.dp)
            .semantics { contentDescription = L("記録") }
            .clickable(onClick = onClick),
    ) {
        val w = zenDp(18f).toPx(); val x0 = center.x - w / 2f
        val gap = zenDp(5.5f).toPx()
        val stroke = 1.4.dp.toPx()
        // This draws three rows at center.y - gap, center.y and center.y + gap. Each row has a dot
        // near x0 and a line from x0 + 5 to x0 + w, so the whole icon is w wide and centred.
        for (i in -1..1) {
            val y = center.y + i * gap
            drawCircle(zen.inkSoft, radius = 1.4.dp.toPx(), center = Offset(x0 + 1.4.dp.toPx(), y))
            drawLine(zen.inkSoft, Offset(x0 + zenDp(5f).toPx(), y), Offset(x0 + w, y),
                     strokeWidth = stroke)
        }
    }
}

/** 設定ノブ — 三本のスライダーの図。 */
@Composable
private fun SettingsKnob(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val zen = ZenPalette.current
    Canvas(
        modifier
            .size(44.dp)
            .semantics { contentDescription = L("設定") }
            .clickable(onClick = onClick),
    ) {
        val strokeW = 1.4.dp.toPx()
        // Each pair is (height fraction, knob position along the line). On a 44px canvas the first
        // line is at y = 15.4 and runs from 12.32 to 31.68, with its knob at 12.32 + 19.36 × 0.62
        // ≈ 24.3.
        for ((yFrac, knob) in listOf(0.35f to 0.62f, 0.5f to 0.38f, 0.65f to 0.58f)) {
            val y = size.height * yFrac
            val x0 = size.width * 0.28f; val x1 = size.width * 0.72f
            drawLine(zen.inkSoft, Offset(x0, y), Offset(x1, y), strokeWidth = strokeW)
            drawCircle(zen.inkSoft, radius = 2.6.dp.toPx(), center = Offset(x0 + (x1 - x0) * knob, y))
        }
    }
}

@Composable
private fun TabBar(
    current: Tab,
    marked: Tab?,
    onSelect: (Tab) -> Unit,
) {
    Column {
        HairlineRule()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(TAB_BAR_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabItem(Tab.Shikan, tabShikan, current, marked, onSelect, Modifier.weight(1f))
            TabItem(Tab.Todo, tabTodo, current, marked, onSelect, Modifier.weight(1f))
            TabItem(Tab.History, tabHistory, current, marked, onSelect, Modifier.weight(1f))
        }
    }
}

@Composable
internal fun RowScope.TabItem(
    tab: Tab,
    label: String,
    current: Tab,
    marked: Tab?,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val on = tab == current
    val showMark = marked == tab
    val zen = ZenPalette.current
    Box(
        modifier = modifier
            .fillMaxHeight()
            .semantics { contentDescription = label }
            .drawBehind {
                // 報酬の点をラベルの右に描く。
                if (showMark) {
                    // The dot sits a fixed 22dp right of the box centre and is not measured from
                    // the label width, so a much longer label could overlap it.
                    drawCircle(zen.breathe, radius = 2.dp.toPx(),
                               center = Offset(center.x + 22.dp.toPx(), center.y))
                }
            }
            .clickable(onClick = { onSelect(tab) })
            .alpha(if (on) 1f else 0.85f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = SerifZen(13.5f.sp, color = if (on) zen.ink else zen.inkSoft),
        )
    }
}

/** 開いているタブと同じなら報酬の点を消す。 */
internal fun Tab?.markedUnless(current: Tab): Tab? = if (this == current) null else this
