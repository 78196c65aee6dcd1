package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Choose which open task to focus on. */
@Composable
private fun TaskPicker(tasks: TaskStore, onClose: () -> Unit, onOpenTasks: () -> Unit, onChoose: (ZenTask) -> Unit) {
    val zen = LocalZen.current
    val samu = TaskOrder.sorted(tasks.open)
    val gyoji = tasks.daily
    // Undated tasks sink below the fold.
    val (shown, folded) = splitUndated(samu) { it.dueOn == null }
    // remember keeps this across recompositions, and it starts collapsed each time the picker
    // enters composition. Nothing sets it back to false, so once expanded the undated rows stay
    // shown.
    var showsUndated by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = zen.paperRaised,
        title = {
            Text(
                "集中するお題（ひとつ）",
                color = zen.ink, fontSize = zenPt(18f),
            )
        },
        text = {
            Column(modifier = Modifier.width(248.dp).heightIn(max = 420.dp)) {
                // The empty-state message appears only when both the open and daily lists are
                // empty.
                if (samu.isEmpty() && gyoji.isEmpty()) {
                    Text(
                        "いまはお題なし。\nずっとその波に浸ろう。",
                        color = zen.inkFaint, fontSize = zenPt(13f), lineHeight = zenPt(21f),
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
                // 行事 first
                PickerGroup("🗺️ 行事", gyoji.filter { !it.done }, onChoose = onChoose)
                // An empty title draws no header, so dated rows follow the 行事 group directly.
                PickerGroup("", shown, onChoose = onChoose)
                if (folded.isNotEmpty()) {
                    if (showsUndated) {
                        PickerGroup("", folded, onChoose = onChoose)
                        Text("（期日のないお題 ${folded.size}件）", color = zen.inkFaint,
                            fontSize = zenPt(10f),
                            modifier = Modifier.padding(top = 4.dp, start = 2.dp))
                    } else {
                        // Tapping this line replaces it with the undated rows and a count caption.
                        Text(
                            "// 期日のないお題 ${folded.size}件を開く",
                            color = zen.inkFaint, fontSize = zenPt(10f),
                            modifier = Modifier
                                .clickable { showsUndated = true }
                                .padding(top = 6.dp, start = 2.dp),
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onOpenTasks) { Text("📝", color = zen.inkSoft, fontSize = zenPt(18f)) } },
        dismissButton = { TextButton(onClick = onClose) { Text("とじる", color = zen.inkSoft) } },
    )
}

/** One titled section of picker rows; draws nothing when there are no rows. */
@Composable
private fun PickerGroup(title: String, rows: List<ZenTask>, onChoose: (ZenTask) -> Unit) {
    val zen = LocalZen.current
    // Returning before the lookup means an empty group never calls Zen.placedByTask.
    if (rows.isEmpty()) return
    // Looked up once for the whole list, not per row
    val placedByTask = Zen.placedByTask()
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
            // A null note leaves the row at a single title line.
            pickerNote(t, placedByTask[t.id])?.let { note ->
                Text(note,
                    color = if (TaskOrder.rank(t) == 0) zen.vermilion else zen.inkFaint,
                    fontSize = zenPt(11f))
            }
        }
        // A half-alpha hairline follows every row, including the last.
        Box(Modifier.fillMaxWidth().height(1.dp).background(zen.hairline.copy(alpha = 0.5f)))
    }
}
