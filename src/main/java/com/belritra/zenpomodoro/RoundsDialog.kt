/*
 * Shows a dialog where the user picks tasks for a run of timed rounds; the order of clicks becomes
 * the order of the rounds. Open tasks are sorted and split by whether they have a due date, and
 * the second group stays folded until toggled. Daily tasks are listed after that. Picks are kept
 * as titles in a Compose state list, so each click recomposes the numbered badges and the time
 * estimate. Confirming passes a copy of that list to Zen.instance.beginRounds and then closes the
 * dialog.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// ─── 今日の輪（rounds）の編成ダイアログ ─────────────────────────

@Composable
fun RoundsDialog(tasks: TaskStore, onClose: () -> Unit) {
    val zen = LocalZen.current
    // チェックした順にタイトルが並ぶ。
    val chosen = remember { mutableStateListOf<String>() }

    // The sorted open tasks are partitioned by the `due == null` test; only `folded` waits behind
    // the UndatedFold toggle.
    val (shown, folded) = splitUndated(TaskOrder.sorted(tasks.open)) { it.due == null }
    // Held with remember, so the fold starts closed each time the dialog enters composition.
    var showsUndated by remember { mutableStateOf(false) }
    // Only used to decide between the empty message and the list; it is empty only when there are
    // no open and no daily tasks.
    val rows = tasks.open + tasks.daily

    // タスクIDごとの配置。
    val placedByTask = Zen.instance.placedByTask()

    // 1つ10分、あいだに1分ずつの見積もり。
    val minutes = chosen.size * Mode.ROUND_MINUTES +
        maxOf(chosen.size - 1, 0) * Mode.ROUND_BREAK_MINUTES

    AlertDialog(
        onDismissRequest = onClose,
        containerColor = zen.paperRaised,
        title = { Text(L("どれを回りますか"), color = zen.ink, fontSize = zenPt(15f)) },
        text = {
            Column {
                Text(
                    L(
                        "選んだ順に、{0}分ずつ。あいだに {1}分。\n" +
                            "早く済んだら「了とする」か「手を離す」で次へ回ります。",
                        Mode.ROUND_MINUTES, Mode.ROUND_BREAK_MINUTES,
                    ),
                    color = zen.inkFaint, fontSize = zenPt(11f),
                )
                Spacer(Modifier.height(12.dp))

                if (rows.isEmpty()) {
                    Text(
                        L("まだありません。作務に書き出すと、ここから選べます。"),
                        color = zen.inkSoft, fontSize = zenPt(13f),
                    )
                } else {
                    // Caps the list at 320dp and scrolls beyond that, so a long task list cannot
                    // push the footer and buttons off the dialog.
                    Column(
                        Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Declared inside the scrolling Column, so every row shares `chosen`,
                        // `placedByTask` and the theme without passing them in.
                        @Composable
                        fun row(task: ZenTask) {
                            // Selection is keyed by title, not id, so tasks with the same title
                            // check, uncheck and number together as one entry.
                            val index = chosen.indexOf(task.title)
                            val isOn = index >= 0
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickableNoRipple {
                                        // Uses the index captured when this row was composed.
                                        // Removing an entry shifts later picks down, so with picks
                                        // A, B, C, unchecking B renumbers C from 3 to 2 on the
                                        // next recomposition.
                                        if (isOn) chosen.removeAt(index) else chosen.add(task.title)
                                    }
                                    .padding(vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier
                                        .size(22.dp)
                                        .border(1.dp, if (isOn) zen.moss else zen.hairline, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The badge shows the 1-based position in `chosen`, which is
                                    // also the position of that round.
                                    if (isOn) Text("${index + 1}", color = zen.moss, fontSize = zenPt(11f))
                                }
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(task.title, color = zen.ink, fontSize = zenPt(13f),
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The note comes from the task and its placement looked up by
                                    // id; when pickerNote returns null, no second line is drawn.
                                    pickerNote(task, placedByTask[task.id])?.let { note ->
                                        // 順位が先頭のものは朱で示す。
                                        val important = TaskOrder.rank(task) == 0
                                        Text(
                                            note,
                                            color = if (important) zen.vermilion else zen.inkFaint,
                                            fontSize = zenPt(11f), maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }

                        shown.forEach { t -> row(t) }
                        // ── 折りたたまれた分 ──
                        UndatedFold(folded.size, showsUndated) { showsUndated = !showsUndated }
                        // Folded tasks use the same row composable, so picks made among them
                        // number into the same sequence.
                        if (showsUndated) {
                            folded.forEach { t -> row(t) }
                        }
                        // ── 毎日のもの ──
                        tasks.daily.forEach { t -> row(t) }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Footer estimate: `minutes` counts one break fewer than rounds, so 3 picks give
                // 3×ROUND_MINUTES + 2×ROUND_BREAK_MINUTES. maxOf keeps the break term at 0 rather
                // than negative when nothing is chosen.
                Text(
                    if (chosen.isEmpty()) L("まだ選んでいません")
                    else L("{0}つ ・ およそ {1}", chosen.size, estimateLabel(minutes)),
                    color = zen.inkFaint, fontSize = zenPt(11f),
                )
            }
        },
        confirmButton = {
            Text(
                L("この順で回る"),
                color = if (chosen.isEmpty()) zen.inkGhost else zen.moss,
                fontSize = zenPt(14f),
                modifier = Modifier
                    .clickableNoRipple {
                        // The button stays visible but greyed when nothing is chosen, and the
                        // click does nothing in that case.
                        if (chosen.isNotEmpty()) {
                            // toList copies the state list, so the rounds get a fixed order that
                            // is not tied to this dialog's state.
                            Zen.instance.beginRounds(chosen.toList())
                            // Called after beginRounds, so the rounds have already started when
                            // the dialog closes.
                            onClose()
                        }
                    }
                    .padding(12.dp),
            )
        },
        dismissButton = {
            Text(L("やめる"), color = zen.inkSoft, fontSize = zenPt(13f),
                modifier = Modifier.clickableNoRipple(onClose).padding(12.dp))
        }
    )
}
