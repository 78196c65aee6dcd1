package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar
import java.util.Date

/**
 * 一つの事の頁。始める・いつに置く・いつまでにか・名・覚え書き・了・放下・戻す・消す。
 * 行持なら、期限と了・放下の代わりに、この数週の跡を見せる。
 */
@Composable
fun TaskSheet(task: ZenTask, store: TaskStore, onClose: () -> Unit, onStart: () -> Unit) {
    val t = LocalZen.current
    var name by remember(task.id) { mutableStateOf(task.title) }
    var notes by remember(task.id) { mutableStateOf(task.notes ?: "") }
    var placing by remember { mutableStateOf(false) }
    // Read again whenever the calendar closes, so newly placed days show at once.
    val placed = remember(placing, task.id) { Zen.instance.placedDays(task.id) }

    // The callers draw the sheet inside a scrolling tab, so it opens as a window-sized layer:
    // Sheet scrolls its own content and needs a bounded height.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Sheet(if (task.isDaily) L("行持") else L("作務"), onClose) {
            // Every change is written at once; a blank name is not taken by rename.
            PaperField(name, L("名"), singleLine = true) { name = it; store.rename(task.id, it) }
            Spacer(Modifier.height(14.dp))
            PaperButton(L("これで始める"), tint = t.moss, onClick = onStart)

            Spacer(Modifier.height(22.dp))
            Label(L("いつに置く"))
            Row(Modifier.fillMaxWidth().clickableNoRipple { placing = true }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (placed.isEmpty()) L("まだ置いていません")
                    else placed.take(3).joinToString("、") { dueLabel(it) } +
                        if (placed.size > 3) L(" ほか{0}日", placed.size - 3) else "",
                    color = if (placed.isEmpty()) t.inkFaint else t.ink, fontSize = zenPt(14f),
                    modifier = Modifier.weight(1f),
                )
                Text(L("日を選ぶ"), color = t.moss, fontSize = zenPt(12f))
            }

            if (task.isDaily) {
                Spacer(Modifier.height(18.dp))
                val days = store.recentDays(task)
                Label(L("この{0}日", days.size))
                Spacer(Modifier.height(8.dp))
                // Oldest first, ending with today.
                Row {
                    days.forEach { done ->
                        Box(Modifier.size(8.dp).clip(CircleShape).background(if (done) t.moss else t.paper)
                            .border(1.dp, t.hairline, CircleShape))
                        Spacer(Modifier.width(3.dp))
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(L("{0}日済ませました", days.count { it }), color = t.inkFaint, fontSize = zenPt(11f))
            } else {
                Spacer(Modifier.height(18.dp))
                Label(L("いつまでにか"))
                Spacer(Modifier.height(6.dp))
                Text(task.due?.let { dueLabel(it) } ?: L("決めていません"),
                    color = if (task.due == null) t.inkFaint else t.ink, fontSize = zenPt(14f))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PaperButton(L("今日")) { store.setDue(task.id, dueISO(daysAhead(0))) }
                    Spacer(Modifier.width(6.dp))
                    PaperButton(L("明日")) { store.setDue(task.id, dueISO(daysAhead(1))) }
                    Spacer(Modifier.width(6.dp))
                    PaperButton(L("一週間のうち")) { store.setDue(task.id, dueISO(daysAhead(7))) }
                    Spacer(Modifier.width(6.dp))
                    PaperButton(L("決めない")) { store.setDue(task.id, null) }
                }
            }

            Spacer(Modifier.height(22.dp))
            Label(L("覚え書き"))
            Spacer(Modifier.height(6.dp))
            PaperField(notes, L("書いておくこと…"), singleLine = false) {
                notes = it; store.setNotes(task.id, it.ifBlank { null })
            }

            Spacer(Modifier.height(22.dp))
            if (task.isOpen) {
                // A 行持 is never finished or put down; it is kept or deleted.
                if (!task.isDaily) Row {
                    PaperButton(L("了とする"), tint = t.moss) { store.complete(task.id) }
                    Spacer(Modifier.width(8.dp))
                    PaperButton(L("放下")) { store.setAside(task.id) }
                }
            } else {
                Text(if (task.completedAt != null) L("了としました") else L("放下しました"),
                    color = t.inkSoft, fontSize = zenPt(12f))
                Spacer(Modifier.height(8.dp))
                PaperButton(L("戻す")) { store.revive(task.id) }
            }
            Spacer(Modifier.height(28.dp))
            Text(L("消す"), color = t.vermilion, fontSize = zenPt(13f),
                modifier = Modifier.clickableNoRipple { store.delete(task.id); onClose() }.padding(vertical = 8.dp))
        }
    }
    if (placing) PlaceCalendarDialog(task) { placing = false }
}

@Composable
private fun Label(text: String) {
    Text(text, color = LocalZen.current.inkFaint, fontSize = zenPt(10f))
}

/** 書き込む欄。DailyScreen の欄と同じ見た目（作務の欄、TaskSheet、一日のしたことでも使う）。 */
@Composable
internal fun PaperField(
    value: String, hint: String, singleLine: Boolean, modifier: Modifier = Modifier, onChange: (String) -> Unit,
) {
    val t = LocalZen.current
    BasicTextField(
        value = value, onValueChange = onChange, singleLine = singleLine,
        textStyle = TextStyle(color = t.ink, fontSize = zenPt(14f)),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(hint, color = t.inkGhost, fontSize = zenPt(14f))
                inner()
            }
        },
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(t.paperRaised)
            .border(1.dp, t.hairline, RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 10.dp)
    )
}

private fun daysAhead(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }.time
