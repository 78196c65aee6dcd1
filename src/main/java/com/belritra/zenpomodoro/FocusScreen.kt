/*
 * Builds the focus screen around a PomodoroEngine, which holds the timer state, the current mode
 * and phase, and the task title shared by every view here. When engine.finished is set, a
 * completion screen replaces everything else. With no mode chosen, the screen offers the title
 * field and one row per Mode. Once a mode is running or waiting, it shows a progress visual, the
 * rhythm, the clock and the controls, and a LaunchedEffect keyed on the run state ticks the engine
 * while it runs. The task picker and the ambience sheet are dialogs opened from this screen; they
 * write back into engine.taskTitle and settings.ambience.
 */
package com.belritra.zenpomodoro

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/**
 * The order of the branches matters: a finished session is checked first and returns early, then
 * engine.mode decides between the idle layout and the running layout. The saying at the bottom is
 * drawn only when no finished session is pending.
 */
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
        // The effect restarts whenever engine.state changes. While the state is Running, the
        // engine ticks every 500 ms. Once the state changes, the condition fails or the effect is
        // cancelled, so pausing stops the ticks.
        while (engine.state == RunState.Running) {
            delay(500)
            engine.tick()
        }
    }

    // Set only when a mode with usesRounds is tapped. The dialog's close callback clears it.
    var choosingRounds by remember { mutableStateOf(false) }
    if (choosingRounds) {
        RoundsDialog(tasks) { choosingRounds = false }
    }

    val finished = engine.finished
    if (finished != null) {
        // Matches by title, so duplicates resolve to the first hit, and open tasks are searched
        // before daily ones. If no title matches, linked is null and the completion actions leave
        // the task lists untouched.
        val linked = (tasks.open + tasks.daily)
            .firstOrNull { it.title == finished.title }
        // Callbacks in order: choose the same mode again; mark the matched task, then dismiss; or
        // just dismiss. Both dismissing paths clear engine.taskTitle.
        CompletionScreen(
            finished,
            linked,
            saying,
            { engine.choose(finished.mode) },
            {
                // Only a matched task is marked: an open task is completed, a daily one done for
                // today, as Zen.completeAndReturn does. The title is cleared either way so the next
                // session starts blank.
                if (linked != null) {
                    if (linked.isDaily) tasks.markDone(linked.id) else tasks.complete(linked.id)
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
        // Returning here keeps the main column, and with it the saying, from composing under the
        // completion screen.
        return
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {

        // A null mode means no session has been started, or the last one was put down.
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
            // Every Mode entry gets a row, and Clock gets an extra 14 dp gap above it.
            Mode.entries.forEach { mode ->
                if (mode == Mode.Clock) Spacer(Modifier.height(14.dp))
                // A fresh StoredTimings is read from settings for each row. The session count
                // taken from it sets how many beats the row's rhythm shows.
                ModeRow(mode, StoredTimings(settings), mode.sessions(StoredTimings(settings)), onOpenSettings) {
                    // Modes that use rounds start from the rounds dialog instead of beginning at
                    // once.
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
                // Tapping the back link puts the session down through Zen.instance, not through
                // the engine directly.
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
            // The floor of 1 guards the division below: a planned length of 0 becomes 1.
            val planned = engine.plannedSeconds.toFloat().coerceAtLeast(1f)
            // Open-ended modes always show zero progress. Otherwise elapsed over planned is
            // clamped to 0..1, so 375 of 1500 s gives 0.25, and overrunning still reads 1.
            val progress = if (engine.mode?.isOpenEnded == true) 0f
                else (engine.elapsedSeconds / planned).coerceIn(0f, 1f)

            // A short break always shows the walking view. In other phases, the ring appears only
            // for the exact setting "ring", and any other value falls back to the incense view.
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
            // The effect is keyed on the setting alone. Turning it off lights the screen at once.
            // Turning it on starts one 4 s wait, and after a tap clears the dim, nothing dims it
            // again until the key changes or this branch re-enters composition.
            val dims = Zen.instance.dimsInKinhin
            LaunchedEffect(dims) {
                if (!dims) {
                    dimmed = false
                    return@LaunchedEffect
                }
                delay(4000)
                // The setting is read again after the wait, so the screen dims only if dimming is
                // still enabled at that moment.
                if (Zen.instance.dimsInKinhin) dimmed = true
            }
            // The veil fades the controls down to 6% opacity over 1.2 s, and back up the same way.
            val veil by animateFloatAsState(
                targetValue = if (dimmed) 0.06f else 1f,
                animationSpec = tween(1200),
                label = "経行の帳",
            )
            // Tapping anywhere in this faded column clears the dim, and the alpha animates back to
            // full.
            Column(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = veil }
                    .clickableNoRipple { dimmed = false },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // In phases that carry an instruction, the clock shrinks to 28 and turns soft,
                // with the instruction and an optional aside below it. Other phases use the large
                // 46 clock.
                val instruction = engine.phase.instruction
                if (instruction != null) {
                    // 指示のあるフェーズでは、刻みを小さくして指示を添える
                    Text(L(engine.phase.label), color = zen.inkSoft, fontSize = zenPt(13f))
                    Spacer(Modifier.height(6.dp))
                    // A null remainingSeconds means the phase counts up, so elapsed time is shown
                    // instead.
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
                // With a next round title, the screen shows that title and, if there is a last
                // round, a chip to stay on it. Without one, the title field stays editable
                // mid-session.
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
                    // No key is given, so one line is picked when the Focus branch enters
                    // composition and kept across ticks. Leaving Focus and coming back picks
                    // again.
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
                        // The same button pauses a running engine and starts it in any other
                        // state, and its label follows engine.state.
                        if (engine.state == RunState.Running) engine.pause() else engine.start()
                    }
                    PaperButton(L("次へ")) { engine.skip() }
                }
                // The extra controls appear when paused or in any phase other than Focus, so
                // running focus time shows only the three buttons.
                if (engine.state == RunState.Paused || engine.phase != Phase.Focus) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        PaperButton(L("手を離す")) { Zen.instance.putDown() }
                        // Completing is offered only while Zen.instance has a linked task.
                        if (Zen.instance.linkedTask != null) {
                            PaperButton(L("了とする")) { Zen.instance.completeAndReturn() }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // 案内文が画面に入るようにスクロールさせる
                    val helpInView = remember { BringIntoViewRequester() }
                    // Keyed on Unit, so the help text scrolls into view once each time this block
                    // enters composition, not on every tick.
                    LaunchedEffect(Unit) {
                        helpInView.bringIntoView()
                    }
                    Text(
                        Zen.instance.pausedHelp,
                        color = zen.inkFaint, fontSize = zenPt(10f),
                        modifier = Modifier.bringIntoViewRequester(helpInView).padding(bottom = 12.dp),
                    )
                    // The encore button is tinted indigo while an encore is set. Tapping it
                    // toggles through the engine.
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
            // Kept only while the Focus branch stays in composition. Leaving Focus drops it, so
            // the sheet does not reopen later.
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
        // Reading and gloss follow the phrase in smaller, fainter type. Each of the three lines is
        // drawn from its own field.
        Text(saying.phrase, color = zen.inkSoft, fontSize = zenPt(12f))
        Text(saying.reading, color = zen.inkFaint, fontSize = zenPt(9.5f))
        Text(saying.gloss, color = zen.inkFaint, fontSize = zenPt(10.5f))
    }
}

/** 選ぶ行の添え書き。いちばん近い置いた日と期日を一行に。どちらも無ければ null。 */
fun pickerNote(task: ZenTask, placedDay: String?): String? {
    // placedDay is a "yyyy-MM-dd" key; one that does not split into three numbers is left out.
    val placed = placedDay?.split("-")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 3 }
        ?.let { L("{0}に置く", monthDay(it[1], it[2])) }
    // A key that splits into three numbers passes the second and third to monthDay, so a day part
    // of "05" reads as 5. The due label is built independently of it.
    val due = task.due?.let { L("{0}まで", dueLabel(it)) }
    // Both parts are joined with " ・ ". When both are null the join is empty, and ifEmpty turns
    // that into null, so the caller draws no note.
    return listOfNotNull(placed, due).joinToString(" ・ ").ifEmpty { null }
}

/** The task title row: a text field with a toggle that opens the task picker. */
@Composable
private fun TaskTitleField(
    engine: PomodoroEngine,
    tasks: TaskStore,
    onOpenTasks: () -> Unit,
) {
    val zen = LocalZen.current
    // Picking a task, opening the task list, or closing all clear this flag, so the picker never
    // stays over the next screen.
    var picking by remember { mutableStateOf(false) }

    if (picking) {
        TaskPicker(
            tasks = tasks,
            onClose = { picking = false },
            onOpenTasks = {
                picking = false
                onOpenTasks()
            },
            onChoose = { task ->
                picking = false
                engine.taskTitle = task.title
            },
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(zen.paperRaised)
            .border(1.dp, zen.hairline, RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field has no local copy: it shows engine.taskTitle, and each edit sets it.
        BasicTextField(
            value = engine.taskTitle,
            onValueChange = { engine.taskTitle = it },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(color = zen.ink, fontSize = zenPt(15f)),
            // BasicTextField needs its inner field called exactly once in the decoration; leaving
            // it out leaves nothing to show or edit.
            decorationBox = { inner -> TaskTitleFieldContent(engine, zen, inner) },
        )

        // Choose-from-task-list toggle.
        Text(
            "≡",
            modifier = Modifier
                .clickableNoRipple { picking = true }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = zen.inkSoft,
            fontSize = zenPt(16f),
        )
    }
}

/** Choose which open task to focus on. */
@Composable
private fun TaskPicker(tasks: TaskStore, onClose: () -> Unit, onOpenTasks: () -> Unit, onChoose: (ZenTask) -> Unit) {
    val zen = LocalZen.current
    // Open tasks are ordered by TaskOrder. Daily tasks keep their store order after done ones are
    // filtered out.
    val samu = TaskOrder.sorted(tasks.open)
    // 今日もう済ませた行持は出さない。
    val gyoji = tasks.daily.filter { !tasks.isDone(it) }
    // Undated tasks sink below the fold.
    val (shown, folded) = splitUndated(samu) { it.hasNoDue() }
    // remember keeps this across recompositions, and it starts collapsed each time the picker
    // enters composition.
    val showsUndated = remember { mutableStateOf(false) }
    // The list sits in the dialog's text slot. The confirm slot opens the task list and the
    // dismiss slot closes the picker.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = zen.paperRaised,
        title = { TaskPickerHeading(zen) },
        text = {
            Column(modifier = Modifier.width(248.dp)) {
                TaskPickerContent(samu, gyoji, zen, shown, onChoose, folded, showsUndated)
            }
        },
        confirmButton = { TaskPickerOpenTasksItem(zen, onOpenTasks) },
        dismissButton = { TaskPickerCloseItem(zen, onClose) },
    )
}

/** One titled section of picker rows; draws nothing when there are no rows. */
@Composable
private fun PickerGroup(title: String, rows: List<ZenTask>, onChoose: (ZenTask) -> Unit) {
    val zen = LocalZen.current
    // Returning before the lookup keeps an empty group from drawing its heading or fetching
    // placements.
    if (rows.isEmpty()) return
    // Looked up once for the whole list, not per row
    val placedByTask = Zen.instance.placedByTask()
    // An empty title draws rows without a heading, which is how the folded undated rows follow on
    // under the fold.
    if (title.isNotEmpty()) {
        Text(title, color = zen.inkFaint, fontSize = zenPt(10f),
            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
    }
    rows.forEach { t ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickableNoRipple { onChoose(t) }
                .padding(vertical = 8.dp)
        ) {
            Text(t.title, color = zen.ink, fontSize = zenPt(14f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Rank 0 in TaskOrder paints the note vermilion; all other ranks use the faint ink.
            pickerNote(t, placedByTask[t.id])?.let { note ->
                Text(note,
                    color = if (TaskOrder.rank(t) == 0) zen.vermilion else zen.inkFaint,
                    fontSize = zenPt(11f))
            }
        }
        // A half-opacity hairline follows every row, including the last.
        Box(Modifier.fillMaxWidth().height(1.dp).background(zen.hairline.copy(alpha = 0.5f)))
    }
}

// Draws one mode's title, rhythm, duration and detail.
@Composable
private fun ModeRow(
    mode: Mode,
    timings: Timings,
    sessionsUntilLongBreak: Int,
    onOpenSettings: () -> Unit = {},
    onClick: () -> Unit,
) {
    // The whole card is one click target. The rhythm beside the title is built from the session
    // count passed in by the caller.
    val zen = LocalZen.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(zen.paperRaised)
            .border(1.dp, zen.hairline, RoundedCornerShape(8.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L(mode.title),
                color = zen.ink,
                fontSize = zenPt(16f),
            )
            Spacer(Modifier.width(12.dp))
            RhythmView(
                mode.rhythm(sessionsUntilLongBreak),
                mode.sequence == null,
                mode.isOpenEnded,
            )
            // The weighted spacer pushes the duration label to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(mode.durationLabel(timings), color = zen.inkSoft, fontSize = zenPt(12f))
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mode.detailText(timings), color = zen.inkFaint, fontSize = zenPt(11f))
        }
    }
}

/**
 * With no tint, it draws plain ink on a transparent fill with a hairline border. A tint colors the
 * text, fills at 8% alpha and borders at 80% alpha. Wrapping is off, so long labels stay on one
 * line.
 */
@Composable
fun PaperButton(label: String, tint: Color? = null, onClick: () -> Unit) {
    val zen = LocalZen.current
    Text(
        label,
        fontSize = zenPt(13f),
        color = tint ?: zen.ink,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (tint != null) tint.copy(alpha = 0.08f) else Color.Transparent)
            .border(1.dp, if (tint != null) tint.copy(alpha = 0.8f) else zen.hairline, RoundedCornerShape(6.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

// Shows a placeholder behind the task title field while no title has been entered.
@Composable
private fun TaskTitleFieldContent(engine: PomodoroEngine, zen: ZenColors, inner: @Composable () -> Unit) {
    Box {
        // The placeholder shows only while the shared title is empty. It sits beneath inner in the
        // Box, so typed text draws over it.
        if (engine.taskTitle.isEmpty()) {
            Text(
                text = L("たとえば、原稿を書く"),
                color = zen.inkGhost, fontSize = zenPt(15f))
        }
        inner()
    }
}

@Composable
private fun TaskPickerHeading(zen: ZenColors) {
    Text(L("何に向かうかを選ぶ"), color = zen.inkSoft, fontSize = zenPt(12f))
}

/**
 * Splits the open tasks: those without a due value go below the fold.
 */
private fun ZenTask.hasNoDue(): Boolean = due == null

@Composable
private fun TaskPickerOpenTasksItem(zen: ZenColors, onOpenTasks: () -> Unit) {
    Text(
        text = L("作務を開く"),
        modifier = Modifier.clickableNoRipple(onOpenTasks).padding(12.dp),
        color = zen.moss, fontSize = zenPt(12f))
}

@Composable
private fun TaskPickerCloseItem(zen: ZenColors, onClose: () -> Unit) {
    Text(
        text = L("やめる"),
        modifier = Modifier.clickableNoRipple(onClose).padding(12.dp),
        color = zen.inkSoft, fontSize = zenPt(13f))
}

@Composable
private fun TaskPickerContent(
    samu: List<ZenTask>,
    gyoji: List<ZenTask>,
    zen: ZenColors,
    shown: List<ZenTask>,
    onChoose: (ZenTask) -> Unit,
    folded: List<ZenTask>,
    showsUndated: MutableState<Boolean>,
) {
    // Empty means no open tasks and no daily tasks still to do today. Done daily tasks were
    // filtered out, so a day with all of them finished also shows the hint.
    if (samu.isEmpty() && gyoji.isEmpty()) {
        Column {
            Text(L("まだありません"), color = zen.inkSoft, fontSize = zenPt(13f))
            Spacer(Modifier.height(6.dp))
            Text(
                L("「作務」に書き出すと、ここから選べます。"),
                color = zen.inkFaint,
                fontSize = zenPt(11f),
            )
        }
    } else {
        // The list is capped at zenDp(320) and scrolls, so the dialog buttons stay reachable.
        Column(modifier = Modifier.heightIn(max = zenDp(320f)).verticalScroll(rememberScrollState())) {
            PickerGroup(L("作務"), shown, onChoose)
            // 期日なしの作務は畳んでおき、開いたときだけ並べる。
            UndatedFold(folded.size, showsUndated.value) { showsUndated.value = !showsUndated.value }
            // The fold state lives in the caller's remember, so it survives recompositions while
            // the picker stays open.
            if (showsUndated.value) {
                PickerGroup("", folded, onChoose)
            }
            PickerGroup(L("行持"), gyoji, onChoose)
        }
    }
}

/** 環境音の選択を閉じる文字ボタン。 */
@Composable
private fun AmbienceChooserClose(zen: ZenColors, onClose: () -> Unit) {
    Text(
        text = L("閉じる"),
        modifier = Modifier.clickableNoRipple(onClose).padding(8.dp),
        color = zen.moss,
        fontSize = zenPt(13f),
    )
}

/** Sheet for choosing the ambience sound. */
@Composable
private fun AmbienceChooser(settings: Settings, onClose: () -> Unit) {
    val zen = LocalZen.current
    // A local copy for the highlight dot, read from settings once when the sheet opens. Each tap
    // updates both this copy and the setting.
    var picked by remember { mutableStateOf(settings.ambience) }
    // The focus column scrolls, so the sheet opens as its own layer, where its list can scroll.
    Dialog(onDismissRequest = onClose) {
    Column(
        Modifier.background(zen.paper, RoundedCornerShape(8.dp)).padding(18.dp, 16.dp, 18.dp, 14.dp)
    ) {
        Text(L("音の景色"), color = zen.ink, fontSize = zenPt(14f))
        Spacer(Modifier.height(6.dp))
        // The list scrolls inside the sheet, so every entry stays reachable however many Ambience
        // values exist; its height is capped, so 閉じる stays in view.
        Column(Modifier.heightIn(max = zenDp(320f)).verticalScroll(rememberScrollState())) {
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
        Spacer(Modifier.height(6.dp))
        AmbienceChooserClose(zen, onClose)
    }
    }
}
