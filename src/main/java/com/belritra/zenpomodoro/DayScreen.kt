package com.belritra.zenpomodoro

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Date

/** 帯の1時間の高さ */
private val HOUR = 40.dp

/** 書きかけの「したこと」。[id] があれば手書きの記録を直す。 */
private data class DeedDraft(val id: String?, val title: String, val start: Int, val minutes: Int)

/**
 * 一日の面。標、朝と暮の一行、心の行、そして時間の帯（予定・したこと・カレンダー）。
 * 帯は [barsScroll] で自分で滑る（RootScreen が今の刻の少し前までおろす）。
 */
@Composable
fun DayScreen(days: DayNoteStore, store: TaskStore, barsScroll: ScrollState, onTake: (String) -> Unit = {}) {
    val z = LocalZen.current
    val app = Zen.instance
    val day = Date()
    val note = days.note(day)
    val records = app.sessions.records
    val calendar = app.care.calendar
    val events = remember(calendar.revision, note) { calendar.events(day, days, app.settings) }
    // 計画・記録として既に出るものは、カレンダーの線から外す。
    val shown = withoutOwn(events, records, note.plans)
    val timedEvents = shown.filterNot { it.isAllDay }
    val deeds = (DayDeed.of(records, day) + recordCopies(events, records)).sortedBy { it.startMinutes }
    val isshin = remember { Isshin.of() }

    var placeAt by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var draft by remember { mutableStateOf<DeedDraft?>(null) }
    var openPlan by remember { mutableStateOf<String?>(null) }
    var showsSanshin by remember { mutableStateOf(false) }

    // 開いたシートが面を丸ごと引き受ける。
    val place = placeAt
    if (place != null) {
        PlaceSheet(place.first, place.second, store, onClose = { placeAt = null })
        return
    }
    val writing = draft
    if (writing != null) {
        DeedSheet(writing, onClose = { draft = null })
        return
    }
    val plan = openPlan?.let { id -> note.plans.firstOrNull { it.id == id } }
    if (plan != null) {
        Sheet(plan.title, onClose = { openPlan = null }) {
            Text(L("{0} ・ {1}", plan.kindLabel, plan.startLabel), color = z.inkFaint, fontSize = zenPt(12f))
            Spacer(Modifier.height(16.dp))
            PaperButton(L("これで始める"), tint = z.moss) { openPlan = null; onTake(plan.title) }
        }
        return
    }

    // 帯の空いたところを押したとき：終わった枠ならしたことを書き、これからの枠なら作務を置く。
    fun tapSlot(slot: Int) {
        val now = minuteOfDay()
        val slotStart = DayLine.slotStart(slot)
        val gap = DayLine.opening(slot, timedEvents, note.timedPlans, slotStart) ?: return
        val limit = gap.start + gap.minutes
        if (DayLine.placesAsDeed(slotStart + DayLine.SLOT, false, true, now)) {
            draft = DeedDraft(null, "", gap.start, minOf(DayLine.HALF, gap.minutes))
        } else {
            val start = DayLine.planStart(gap.start, limit, now)
            placeAt = start to minOf(DayLine.HALF, limit - start)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Zen.instance.guide?.let {
            Text(L("標　{0}", it), color = z.inkSoft, fontSize = zenPt(12f))
            Spacer(Modifier.height(10.dp))
        }
        QuestionLine(L("朝"), DayQuestion.MORNING, DayQuestion.MORNING_EXAMPLES, note.intention) {
            days.setIntention(it, day)
        }
        Row(
            Modifier.fillMaxWidth().clickableNoRipple { showsSanshin = true }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L("心"), Modifier.width(if (Lang.isJapanese) 28.dp else 64.dp), color = z.inkFaint, fontSize = zenPt(12f))
            Text(isshin.phrase, color = z.ink, fontSize = zenPt(14f))
            Spacer(Modifier.width(8.dp))
            Text(isshin.gloss, color = z.inkFaint, fontSize = zenPt(11f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        QuestionLine(L("暮"), DayQuestion.EVENING, DayQuestion.EVENING_EXAMPLES, note.reflection) {
            days.setReflection(it, day)
        }
        val allDay = shown.filter { it.isAllDay }
        if (allDay.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(L("終日　{0}", allDay.joinToString("、") { it.title }), color = z.inkFaint, fontSize = zenPt(11f))
        }
        if (note.untimedPlans.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("時刻はまだ"), color = z.inkFaint, fontSize = zenPt(10f))
                note.untimedPlans.forEach { p ->
                    Spacer(Modifier.width(6.dp))
                    Text(p.title, color = z.planned, fontSize = zenPt(12f), maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .border(1.dp, z.planned.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .dragAndDropSource { dragPayload(p.id) }
                            .clickableNoRipple { openPlan = p.id }
                            .padding(horizontal = 10.dp, vertical = 4.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(barsScroll)) {
            Column(Modifier.fillMaxWidth()) {
                for (slot in 0 until DayLine.slotCount) {
                    Row(Modifier.fillMaxWidth().height(HOUR)) {
                        Text(DayLine.slotLabel(slot), Modifier.width(28.dp), color = z.inkFaint, fontSize = zenPt(10f))
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .border(0.5.dp, z.hairline)
                                .semantics { contentDescription = L("{0}時の帯", DayLine.slotLabel(slot)) }
                                .clickableNoRipple { tapSlot(slot) }
                        ) {
                            // 掴んだ予定を落とす先は、半時間ずつ。
                            Column(Modifier.fillMaxSize()) {
                                listOf(0, DayLine.HALF).forEach { half ->
                                    val target = remember(slot, half) { PlanDrop(DayLine.slotStart(slot) + half) }
                                    Box(Modifier.weight(1f).fillMaxWidth().dragAndDropTarget({ true }, target))
                                }
                            }
                            Row(Modifier.fillMaxSize()) {
                                // 左に予定（カレンダーと置いた作務）、右にしたこと。
                                Box(Modifier.weight(1f).fillMaxHeight()) {
                                    timedEvents.forEach { e ->
                                        val mine = ProgressNote.userText(e.notes)
                                        Piece(slot, e.startMinutes, e.endMinutes,
                                            if (mine.isEmpty()) e.title else "${e.title} ・ $mine", z.inkFaint)
                                    }
                                    note.timedPlans.forEach { p ->
                                        Piece(slot, p.startMinutes, p.endMinutes, p.title, z.planned,
                                            Modifier.dragAndDropSource { dragPayload(p.id) }
                                                .clickableNoRipple { openPlan = p.id })
                                    }
                                }
                                Box(Modifier.weight(1f).fillMaxHeight()) {
                                    deeds.forEach { d ->
                                        Piece(slot, d.startMinutes, d.endMinutes, d.title,
                                            if (d.completed) z.actual else z.inkSoft,
                                            if (d.editable) Modifier.clickableNoRipple {
                                                draft = DeedDraft(d.id, d.title, d.startMinutes, d.minutes)
                                            } else Modifier)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    if (showsSanshin) SanshinDialog(isshin) { showsSanshin = false }
}

/** 掴んだ予定を、落とした半時間の刻 [at] へ動かす。 */
private class PlanDrop(private val at: Int) : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        val id = event.draggedText() ?: return false
        val day = Date()
        val plan = Zen.instance.days.note(day).plans.firstOrNull { it.id == id } ?: return false
        Zen.instance.movePlan(id, at, plan.minutes, day)
        return true
    }
}

/** いまの時刻（その日の分） */
private fun minuteOfDay(): Int {
    val c = Calendar.getInstance()
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
}

/** 区間 start〜end のうち、枠 slot にかかる部分。題は始まる枠にだけ書く。 */
@Composable
private fun Piece(slot: Int, start: Int, end: Int, text: String, color: Color, modifier: Modifier = Modifier) {
    val (from, to) = DayLine.coverage(slot, start, end) ?: return
    Box(
        Modifier.fillMaxWidth().offset(y = HOUR * from).height(HOUR * (to - from))
            .then(modifier)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 4.dp)
    ) {
        if (start >= DayLine.slotStart(slot)) {
            Text(text, color = color, fontSize = zenPt(10f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 朝・暮の一行。離れたとき（または決定で）書き留める。 */
@Composable
private fun QuestionLine(mark: String, question: String, examples: List<String>, saved: String, onSave: (String) -> Unit) {
    val z = LocalZen.current
    val focus = LocalFocusManager.current
    var text by remember(saved) { mutableStateOf(saved) }
    val example = remember { examples.random() }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(mark, Modifier.width(if (Lang.isJapanese) 28.dp else 64.dp), color = z.inkFaint, fontSize = zenPt(12f))
        BasicTextField(
            value = text, onValueChange = { text = it }, singleLine = true,
            textStyle = TextStyle(color = z.ink, fontSize = zenPt(14f)),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            decorationBox = { inner ->
                Box {
                    if (text.isEmpty()) Text(L("{0}（例：{1}）", question, example), color = z.inkGhost, fontSize = zenPt(14f), maxLines = 1)
                    inner()
                }
            },
            modifier = Modifier.weight(1f)
                .semantics { contentDescription = question }
                .onFocusChanged { if (!it.isFocused && text.trim() != saved) onSave(text) },
        )
    }
}

/** 空いた刻に、作務・行持を置く。 */
@Composable
private fun PlaceSheet(start: Int, minutes: Int, store: TaskStore, onClose: () -> Unit) {
    val z = LocalZen.current
    Sheet(L("{0}に置く", DayLine.label(start)), onClose) {
        val choices = store.open + store.daily
        if (choices.isEmpty()) Text(L("まだ何もありません"), color = z.inkFaint, fontSize = zenPt(12f))
        choices.forEach { task ->
            Text(task.title, color = z.ink, fontSize = zenPt(14f), maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clickableNoRipple {
                    Zen.instance.placePlan(
                        DayPlan(taskID = task.id, isDaily = task.isDaily, title = task.title,
                            startMinutes = start, minutes = minutes, timed = true),
                        Date(),
                    )
                    onClose()
                }.padding(vertical = 10.dp))
        }
    }
}

/** したことを書き足す、または手書きのものを直す・消す。 */
@Composable
private fun DeedSheet(initial: DeedDraft, onClose: () -> Unit) {
    val z = LocalZen.current
    var title by remember { mutableStateOf(initial.title) }
    var start by remember { mutableStateOf(initial.start) }
    var minutes by remember { mutableStateOf(initial.minutes) }
    val id = initial.id
    Sheet(if (id == null) L("したことを書く") else L("したことを直す"), onClose) {
        PaperField(title, L("何をしたか"), singleLine = true,
            modifier = Modifier.semantics { contentDescription = L("何をしたか") }) { title = it }
        Spacer(Modifier.height(12.dp))
        Stepper(L("始め"), DayLine.label(start), onLess = { start = maxOf(0, start - 5) }, onMore = { start = minOf(1435, start + 5) })
        Stepper(L("長さ"), L("{0}分", minutes), onLess = { minutes = maxOf(5, minutes - 5) }, onMore = { minutes += 5 })
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (id == null) {
                PaperButton(L("書き足す"), tint = z.moss) {
                    Zen.instance.addDeed(title, Date(), start, minutes); onClose()
                }
            } else {
                PaperButton(L("直す"), tint = z.moss) {
                    Zen.instance.updateDeed(id, title, Date(), start, minutes); onClose()
                }
                Spacer(Modifier.width(10.dp))
                PaperButton(L("消す"), tint = z.vermilion) {
                    Zen.instance.removeDeed(id); onClose()
                }
            }
        }
    }
}

/** 5分ずつ前後させる一行 */
@Composable
private fun Stepper(label: String, value: String, onLess: () -> Unit, onMore: () -> Unit) {
    val z = LocalZen.current
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(48.dp), color = z.inkFaint, fontSize = zenPt(12f))
        Text("‹", Modifier.clickableNoRipple(onLess).padding(horizontal = 12.dp, vertical = 2.dp), color = z.inkSoft, fontSize = zenPt(18f))
        Text(value, color = z.ink, fontSize = zenPt(14f))
        Text("›", Modifier.clickableNoRipple(onMore).padding(horizontal = 12.dp, vertical = 2.dp), color = z.inkSoft, fontSize = zenPt(18f))
    }
}
