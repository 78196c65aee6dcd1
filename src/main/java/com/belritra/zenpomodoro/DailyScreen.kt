/*
 * Shows a form for adding tasks that are kept up over days, with the tasks listed in two groups:
 * every-day tasks, which get a done-today marker, and occasional tasks, which do not. DailyScreen
 * keeps the draft text, the kind toggle and the id of the task being edited in remembered state.
 * While that id resolves through store.find, the whole screen is replaced by TaskSheet. A new task
 * goes through store.add, then setDaily and, if chosen, setOccasional. Each row's footer comes
 * from tally, which shows the later of the last matching focus session and the latest done day.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 毎日の欄。毎日のもの（日々）と不定期のもの（折々）を
 * 別々のグループで見せ分ける。
 */
@Composable
fun DailyScreen(store: TaskStore, onTake: (String) -> Unit = {}) {
    val t = LocalZen.current
    var draft by remember { mutableStateOf("") }
    var occasional by remember { mutableStateOf(false) }
    // Holds a task id rather than the task, so the sheet always reads the store's current copy
    // through find; if find returns null, the list is shown instead.
    var editing by remember { mutableStateOf<String?>(null) }

    val open = editing?.let { store.find(it) }
    if (open != null) {
        TaskSheet(open, store, onClose = { editing = null }, onStart = { onTake(open.title); editing = null })
        // The early return keeps the sheet and the list from ever drawing together; closing or
        // starting clears editing, which brings the list back.
        return
    }

    Column(Modifier.fillMaxWidth()) {
        Text(L("今日、たもつもの"), color = t.inkSoft, fontSize = zenPt(12f))
        Spacer(Modifier.height(10.dp))
        BasicTextField(
            value = draft, onValueChange = { draft = it },
            textStyle = TextStyle(color = t.ink, fontSize = zenPt(14f)),
            decorationBox = { inner ->
                Box {
                    if (draft.isEmpty()) Text(L("坐禅、日記、素振り…"), color = t.inkGhost, fontSize = zenPt(14f))
                    inner()
                }
            },
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(t.paperRaised)
                .border(1.dp, t.hairline, RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 10.dp)
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindChip(L("日々"), !occasional) { occasional = false }
            Spacer(Modifier.width(6.dp))
            KindChip(L("折々"), occasional) { occasional = true }
            Spacer(Modifier.weight(1f))
            // Every added task is flagged daily, and the occasional choice only adds a second
            // flag, so occasional tasks are daily tasks with an extra mark. When add returns null,
            // no flags are set, but the draft and toggle are still reset.
            PaperButton(L("加える"), onClick = {
                val task = store.add(draft)
                if (task != null) {
                    store.setDaily(task.id, true)
                    if (occasional) store.setOccasional(task.id, true)
                }
                draft = ""; occasional = false
            })
        }
        Spacer(Modifier.height(6.dp))
        Text(
            if (occasional) L("毎日は問われません。やった日だけ跡が残ります。")
            else L("毎日が問われます。今日のぶんとして数えます。"),
            color = t.inkFaint, fontSize = zenPt(11f)
        )

        Spacer(Modifier.height(20.dp))

        // The empty message checks store.daily, while the two groups below read everyDay and
        // occasional; an empty group draws nothing at all.
        if (store.daily.isEmpty()) Text(L("まだ何もありません"), color = t.inkFaint, fontSize = zenPt(12f))

        Group(L("日々"), store.everyDay, store) { editing = it }
        Group(L("折々"), store.occasional, store) { editing = it }
    }
}

@Composable
private fun KindChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalZen.current
    Text(label, color = if (selected) t.vermilion else t.inkSoft, fontSize = zenPt(12f),
        modifier = Modifier.clip(RoundedCornerShape(20.dp))
            .border(1.dp, if (selected) t.vermilion else t.hairline, RoundedCornerShape(20.dp))
            .clickableNoRipple(onClick).padding(horizontal = 12.dp, vertical = 7.dp))
}

@Composable
private fun Group(title: String, rows: List<ZenTask>, store: TaskStore, onOpen: (String) -> Unit) {
    val t = LocalZen.current
    // Returning before the heading means an empty group leaves no title or gap behind.
    if (rows.isEmpty()) return
    Spacer(Modifier.height(14.dp))
    Text(title, color = t.inkFaint, fontSize = zenPt(10f))
    rows.forEach { task ->
        val done = store.isDone(task)
        // Occasional rows skip the done circle and the status mark, and their footer indent drops
        // from 26dp to 2dp; 26dp is the 16dp circle plus the 10dp spacer, so the footer lines up
        // under the title.
        val ondemand = task.isOccasional
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!ondemand) {
                    Box(Modifier.size(16.dp).clip(CircleShape)
                        .background(if (done) t.moss else t.paper)
                        .border(1.dp, t.hairline, CircleShape)
                        .semantics {
                            contentDescription = task.title + if (done) L(" ・ 今日は済ませました") else L(" ・ 今日はまだ")
                        }
                        .clickableNoRipple { store.markDone(task.id) }
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Text(task.title, color = t.ink, fontSize = zenPt(14f), maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                        .semantics { contentDescription = L("{0}（押すと、始める・いつに置くなど）", task.title) }
                        .clickableNoRipple { onOpen(task.id) })
                if (!ondemand) {
                    Text(if (done) L("済") else "—", color = if (done) t.moss else t.inkFaint, fontSize = zenPt(12f))
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(tally(task), color = t.inkFaint, fontSize = zenPt(11f),
                modifier = Modifier.padding(start = if (ondemand) 2.dp else 26.dp))
        }
    }
}

/** 最後に手をつけた日。集中の記録と済みの印のうち、新しいほうを見せる。*/
private fun tally(task: ZenTask): String {
    // Sessions are matched by phase "focus" and by exact title, not by task id; starts that
    // parseISO cannot read are dropped.
    val session = Zen.instance.sessions.records
        .filter { it.phase == "focus" && it.title == task.title }
        .mapNotNull { parseISO(it.start) }.maxOrNull()
    // doneDays are compared as strings, which matches calendar order only because they are parsed
    // as zero-padded yyyy-MM-dd; if the newest one fails to parse, it becomes null and only the
    // session counts.
    val toggle = task.doneDays.maxOrNull()
        ?.let { runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it) }.getOrNull() }
    // Both values are Dates, so maxOrNull picks the later one; when both are null, the "not yet
    // started" text is returned.
    val last = listOfNotNull(session, toggle).maxOrNull() ?: return L("まだ手をつけていません")
    // The date pattern itself goes through L, so it can change with the language, and the locale
    // follows Lang.isJapanese.
    val day = SimpleDateFormat(L("M月d日"), if (Lang.isJapanese) Locale.JAPAN else Locale.US).format(last)
    return L("最後は{0}", day)
}
