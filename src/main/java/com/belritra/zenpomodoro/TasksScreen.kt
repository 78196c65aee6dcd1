package com.belritra.zenpomodoro

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * 作務の欄。上の欄で書き足し、抱えている事を期限の順に並べる。期限のない事は畳んでおく。
 * 四九日には、払いへ入る印が灯る。
 */
@Composable
fun TasksScreen(store: TaskStore, onTake: (String) -> Unit = {}) {
    val t = LocalZen.current
    var draft by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<String?>(null) }
    var showsUndated by remember { mutableStateOf(false) }

    // As in DailyScreen, an open task's sheet takes the place of the list.
    val open = editing?.let { store.find(it) }
    if (open != null) {
        TaskSheet(open, store, onClose = { editing = null }, onStart = { onTake(open.title); editing = null })
        return
    }

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("いま、抱えているもの"), color = t.inkSoft, fontSize = zenPt(12f), modifier = Modifier.weight(1f))
            if (Zen.instance.invitesShikunichi) {
                Row(Modifier.clickableNoRipple { Zen.instance.beginSweep() }.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(t.vermilion))
                    Spacer(Modifier.width(6.dp))
                    Text(Shikunichi.shownWord, color = t.vermilion, fontSize = zenPt(12f))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        PaperField(draft, L("手紙を書く、棚を直す…"), singleLine = true) { draft = it }
        Spacer(Modifier.height(8.dp))
        Row {
            Spacer(Modifier.weight(1f))
            PaperButton(L("加える")) { store.add(draft); draft = "" }
        }

        Spacer(Modifier.height(20.dp))

        val tasks = TaskOrder.sorted(store.open)
        if (tasks.isEmpty()) Text(L("まだ何もありません"), color = t.inkFaint, fontSize = zenPt(12f))
        val (shown, folded) = splitUndated(tasks) { it.due == null }
        // Sorted already, so each due group comes in one run under its own title.
        shown.groupBy { TaskOrder.rank(it) }.forEach { (rank, rows) ->
            Spacer(Modifier.height(14.dp))
            Text(TaskOrder.groupTitle(rank), color = if (rank == 0) t.vermilion else t.inkFaint, fontSize = zenPt(10f))
            rows.forEach { TaskRow(it) { editing = it.id } }
        }
        Spacer(Modifier.height(14.dp))
        UndatedFold(folded.size, showsUndated) { showsUndated = !showsUndated }
        if (showsUndated) folded.forEach { TaskRow(it) { editing = it.id } }
    }
}

@Composable
private fun TaskRow(task: ZenTask, onOpen: () -> Unit) {
    val t = LocalZen.current
    Row(Modifier.fillMaxWidth().clickableNoRipple(onOpen).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(task.title, color = t.ink, fontSize = zenPt(14f), maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        task.due?.let { Text(dueLabel(it), color = t.inkFaint, fontSize = zenPt(11f)) }
    }
}
