package com.belritra.zenpomodoro

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun FocusScreen(
    engine: PomodoroEngine,
    tasks: TaskStore,
    sessions: SessionStore,
    settings: Settings,
    saying: Saying,
    onOpenTasks: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    val zen = LocalZen.current

    // タイマーの心拍
    LaunchedEffect(engine.state) {
        while (engine.state == RunState.Running) {
            delay(500)
            engine.tick()
        }
    }

    var choosingRounds by remember { mutableStateOf(false) }
    if (choosingRounds) {
        RoundsDialog(tasks) { choosingRounds = false }
    }

    val finished = engine.finished
    if (finished != null) {
        // Links by exact title across open and daily tasks. The first match wins, and there is no
        // link when nothing matches.
        val linked = (tasks.open + tasks.daily)
            .firstOrNull { it.title == finished.title }
        CompletionScreen(
            finished,
            linked,
            saying,
            { engine.choose(finished.mode) },
            {
                // The stay mark applies only to a matched task. The title is cleared either way so
                // the next session starts blank.
                if (linked != null) {
                    tasks.markStay(linked)
                }
                engine.dismissFinished()
                engine.taskTitle = ""
            },
            {
                engine.dismissFinished()
                engine.taskTitle = ""
            },
            Zen.instance.roundsToDwell,
            { title -> Zen.instance.stay(title) },
        )
        // Returning early keeps the focus layout from composing under the completion screen.
        return
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {

        if (engine.mode == null) {
            // 無人時
            KaresansuiView()
            Spacer(Modifier.height(14.dp))
            Spacer(Modifier.height(4.dp))
            Text(L("何にとりかかりますか"), color = zen.inkSoft, fontSize = zenPt(13f))
            Spacer(Modifier.height(10.dp))
            TaskTitleField(engine, tasks, onOpenTasks)
            Spacer(Modifier.height(22.dp))
            Text(L("どう進めますか"), color = zen.inkSoft, fontSize = zenPt(13f))
            Spacer(Modifier.height(10.dp))
            Mode.entries.forEach { mode ->
                if (mode == Mode.Clock) Spacer(Modifier.height(14.dp))
                ModeRow(mode, StoredTimings(settings), mode.sessions(StoredTimings(settings)), onOpenSettings) {
                    // Round-based modes first ask for rounds through the dialog. Other modes begin
                    // at once.
                    if (mode.usesRounds) {
                        choosingRounds = true
                    } else {
                        Zen.instance.begin(mode)
                    }
                }
            }
        } else {
            // 運転時（または着手後の待機時）
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                Text(
                    L("‹ 戻る"),
                    fontSize = zenPt(13f),
                    color = zen.inkSoft,
                    modifier = Modifier
                        .semantics { role = Role.Button }
                        .clickableNoRipple { Zen.instance.putDown() }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                )
            }
            // Flooring at 1 avoids dividing by zero when nothing is planned. For example, 0
            // planned and 3 elapsed gives 3 / 1, which is then clamped to 1.
            val planned = engine.plannedSeconds.coerceAtLeast(1f)
            // Open-ended modes have no end to measure against, so their visuals always show zero
            // progress.
            val progress = if (engine.mode?.isOpenEnded == true) 0f
                else (engine.elapsedSeconds / planned).coerceIn(0f, 1f)

            if (engine.phase == Phase.ShortBreak) {
                KinhinView(progress, engine.state == RunState.Running)
            } else if (settings.focusVisual == "ring") {
                RingView(progress, engine.state == RunState.Running)
            } else {
                IncenseView(progress, engine.state == RunState.Running)
            }
            Spacer(Modifier.height(10.dp))

            // リズムの窓
            engine.mode?.let { m ->
                RhythmView(
                    m.rhythm(m.sessions(StoredTimings(settings))),
                    m.sequence == null,
                    m.isOpenEnded,
                    engine.index,
                )
            }

            Spacer(Modifier.height(14.dp))
            // 設定で有効なら、しばらくして画面を薄くする
            var dimmed by remember { mutableStateOf(false) }
            val dims = Zen.instance.dimsInKinhin
            // Keyed on the setting, so toggling it restarts the countdown. Tapping the veil clears
            // dimmed, but it dims again only when this key changes.
            LaunchedEffect(dims) {
                if (!dims) {
                    dimmed = false
                    return@LaunchedEffect
                }
                delay(4000)
                // Checked again after the wait, because the setting may have been turned off
                // during the 4 s delay.
                if (Zen.instance.dimsInKinhin) dimmed = true
            }
            // Fades over 1.2 s to 6% opacity rather than zero, so the controls stay faintly
            // visible and tappable.
            val veil by animateFloatAsState(
                targetValue = if (dimmed) 0.06f else 1f,
                animationSpec = tween(1200),
                label = "経行の帳",
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = veil }
                    .clickableNoRipple { dimmed = false },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val instruction = engine.phase.instruction
                if (instruction != null) {
                    // 指示のあるフェーズでは、刻みを小さくして指示を添える
                    Text(L(engine.phase.label), color = zen.inkSoft, fontSize = zenPt(13f))
                    Spacer(Modifier.height(6.dp))
                    Text(
                        engine.remainingSeconds?.let(::formatSpan) ?: formatSpan(engine.elapsedSeconds),
                        fontSize = zenPt(28f),
                        fontWeight = FontWeight.Light,
                        color = zen.inkSoft,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(L(instruction), color = zen.inkSoft, fontSize = zenPt(13f))
                    engine.phase.aside?.let { aside ->
                        Spacer(Modifier.height(4.dp))
                        Text(L(aside), fontSize = zenPt(10f), color = zen.inkFaint, textAlign = TextAlign.Center)
                    }
                } else {
                    Text(L(engine.phase.label), color = zen.inkSoft, fontSize = zenPt(13f))
                    Text(
                        engine.remainingSeconds?.let(::formatSpan) ?: formatSpan(engine.elapsedSeconds),
                        fontSize = zenPt(46f),
                        fontWeight = FontWeight.Light,
                        color = zen.ink,
                    )
                }

                // 次の作務
                val next = engine.nextRoundTitle
                // When a following round is known, its title replaces the task field, so the title
                // cannot be edited mid-sequence.
                if (next != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        L("次の作務"), fontSize = zenPt(11f),
                        color = zen.inkFaint, letterSpacing = zenTracking(2f),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        next,
                        fontSize = zenPt(15f),
                        color = zen.ink,
                        maxLines = 1,
                    )
                    engine.lastRoundTitle?.let { last ->
                        Spacer(Modifier.height(12.dp))
                        StayChip(last) { Zen.instance.stay(last) }
                    }
                } else {
                    Spacer(Modifier.height(8.dp))
                    TaskTitleField(engine, tasks, onOpenTasks)
                }

                // 集中のただなかに、一句を置く
                if (engine.phase == Phase.Focus) {
                    Spacer(Modifier.height(14.dp))
                    // Remembered inside the Focus branch. The line stays fixed for one focus phase
                    // and is drawn anew when Focus is entered again.
                    val isshin = remember { Isshin.of() }
                    IsshinLine(isshin)
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PaperButton(L("戻す")) { engine.rewind() }
                    PaperButton(
                        if (engine.state == RunState.Running) L("とめる")
                        else L("つづける")
                    ) {
                        if (engine.state == RunState.Running) engine.pause() else engine.start()
                    }
                    PaperButton(L("次へ")) { engine.skip() }
                }
                // The extra controls appear only when paused or between focus phases, keeping a
                // running focus phase uncluttered.
                if (engine.state == RunState.Paused || engine.phase != Phase.Focus) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        PaperButton(L("手を離す")) { Zen.instance.putDown() }
                        if (Zen.instance.linkedTask != null) {
                            PaperButton(L("了とする")) { Zen.instance.completeAndReturn() }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // 案内文が画面に入るようにスクロールさせる
                    val helpInView = remember { BringIntoViewRequester() }
                    // Runs each time this block enters composition, which happens on pausing or
                    // leaving Focus. That scrolls the help text into view once per entry.
                    LaunchedEffect(Unit) {
                        helpInView.bringIntoView()
                    }
                    Text(
                        Zen.instance.pausedHelp,
                        color = zen.inkFaint, fontSize = zenPt(10f),
                        modifier = Modifier.bringIntoViewRequester(helpInView).padding(bottom = 12.dp),
                    )
                    if (engine.canEncore) {
                        PaperButton(
                            Zen.instance.encoreTitle,
                            tint = if (engine.hasEncore) zen.indigo else null,
                        ) { engine.toggleEncore() }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            Zen.instance.encoreHelp,
                            color = zen.inkFaint, fontSize = zenPt(10f),
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                    }
                }
            }

            // 集中中の環境音を、手元で変えられる
            if (engine.phase == Phase.Focus) {
            Spacer(Modifier.height(8.dp))
            // This state lives inside the Focus branch, so an open chooser is dropped when the
            // phase leaves Focus.
            var choosingSound by remember { mutableStateOf(false) }
            if (choosingSound) {
                AmbienceChooser(settings) { choosingSound = false }
            }
                Text(
                    "♪ " + settings.ambience.title,
                    fontSize = zenPt(11f),
                    color = zen.inkFaint,
                    modifier = Modifier
                        .clickableNoRipple { choosingSound = true }
                        .padding(6.dp),
                )
            }
        }

        // 格言
        Spacer(Modifier.height(40.dp))
        Text(saying.phrase, color = zen.inkSoft, fontSize = zenPt(12f))
        Text(saying.reading, color = zen.inkFaint, fontSize = zenPt(9.5f))
        Text(saying.gloss, color = zen.inkFaint, fontSize = zenPt(10.5f))
    }
}
