package com.belritra.zenpomodoro

import java.util.Calendar
import kotlin.math.abs

/**
 * 一日の線（カレンダーの実像）から、計画・記録と重なる予定を取り除く。
 * 計画や記録が指す予定 ID のもの、一行三昧の予定のうち作務の予定でないもの、
 * 作務の予定で対応する計画か書いた記録があるもの、所有記号で始まり書いた記録と
 * 開始時刻が合うものは、既に計画・記録の線として出るため二重に描かない。
 */
fun withoutOwn(events: List<DayEvent>, records: List<StoredSession>, plans: List<DayPlan>): List<DayEvent> {
    val owned = records.mapNotNull { it.calendarEventID }.toSet() +
        plans.mapNotNull { it.eventID }.toSet()
    return events.filter { event ->
        val prefix = event.id.substringBefore('-')
        when {
            // Only the part of the id before the first '-' is compared, so every event whose id
            // shares that head counts as owned; an id without '-' is compared whole.
            owned.contains(prefix) -> false
            event.notes.contains("一行三昧") ->
                event.notes.contains("作務の予定") &&
                    !plans.any { plan -> same(event, plan) } &&
                    !records.any { r -> r.calendarEventID != null && near(event, r) }
            else -> {
                // 所有記号で始まらない予定は、そのまま残す。
                val head = event.title.firstOrNull()?.toString()
                if (head == null || !DayEvent.OWN_GLYPHS.contains(head)) true
                else !records.any { r ->
                    // 書いた記録と開始時刻が合わなければ、別口として残す。
                    r.calendarEventID != null && near(event, r)
                }
            }
        }
    }
}

/**
 * カレンダーに書かれた一行三昧（時刻あり、作務の予定でないもの）を DayDeed として並べる。
 * 書いた記録と開始時刻が合うものは既に記録の線にいるため、ここでは出さない。
 */
fun recordCopies(events: List<DayEvent>, records: List<StoredSession>): List<DayDeed> {
    return events.mapNotNull { event ->
        if (event.isAllDay) return@mapNotNull null
        if (event.notes.contains("一行三昧") && !event.notes.contains("作務の予定") &&
            !records.any { it.calendarEventID != null && near(event, it) }) {
            // A zero-length event is drawn as one minute.
            DayDeed(
                id = "calendar-${event.id}",
                subject = plainTitle(event.title),
                startMinutes = event.startMinutes,
                minutes = event.minutes.coerceAtLeast(1),
                fullyDone = !event.notes.contains("（途中で終了）"),
                attributed = true,
            )
        } else null
    }.sortedBy { it.startMinutes }
}

/** 先頭が所有記号なら、それを外して前後の空白を除いた題名を返す。 */
fun plainTitle(title: String): String {
    // An empty title is returned unchanged.
    val head = title.firstOrNull()?.toString() ?: return title
    return if (DayEvent.OWN_GLYPHS.contains(head)) title.drop(1).trim() else title
}

/** 時刻ありの計画と、開始が 1 分以内で題名の末尾が一致するか。 */
private fun same(event: DayEvent, plan: DayPlan): Boolean =
    plan.timed && abs(event.startMinutes - plan.startMinutes) <= 1 && event.title.endsWith(plan.title)

/** 記録の開始時刻（その日の分）が予定の開始と 1 分以内か。 */
private fun near(event: DayEvent, record: StoredSession): Boolean {
    val at = parseISO(record.start) ?: return false
    val c = Calendar.getInstance()
    c.time = at
    // Minute of day in the device's default time zone, e.g. 09:05 gives 545, so events starting at
    // 544 to 546 match. The date is ignored, so a record at the same clock time on another day
    // also matches.
    val start = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    return abs(event.startMinutes - start) <= 1
}
