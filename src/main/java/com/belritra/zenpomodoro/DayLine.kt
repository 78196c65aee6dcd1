/*
 * Lays out one day as minutes from midnight split into hourly slots, and answers pure questions
 * about it: how much of a slot an interval covers, whether a slot is busy, where free gaps and
 * openings lie, and where a plan should start. Gap and opening searches merge events and plans
 * into (start, end) pairs and move a cursor past each busy span. The top-level functions drop or
 * copy calendar events that already show as plans or records. They match on ID prefix, note
 * markers, a leading title glyph and a start within one minute, so nothing is drawn twice.
 */
package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * "一日"をタイムテーブルとして組み立てる、純粋な計算(UIは持たない)。
 */
object DayLine {

    /** 5分刻みへ、厳密に切り上げる(たまたま5,10,…のときはそのまま) */
    fun roundUp(minutes: Int): Int = ((minutes + 4) / 5) * 5

    // ---- 1時間枠(1枠=1時間) ----
    /** 1枠 = 1時間 */
    const val SLOT = 60
    /** 半枠 = 半時間 */
    const val HALF = SLOT / 2
    /** 時間帯網は0時始まり、24時終わり */
    const val FIRST_HOUR = 0
    const val LAST_HOUR = 24
    /**
     * Twenty-four hourly slots, so valid indexes run from 0 to 23.
     */
    val slotCount: Int get() = LAST_HOUR - FIRST_HOUR
    /** 枠 index の **開始時刻**(分) */
    fun slotStart(index: Int): Int = FIRST_HOUR * SLOT + index * SLOT
    /** 枠 slot のうち区間 start〜end(分)が占める範囲を、枠に対する割合(0〜1)の組で返す。
     *  枠と重ならなければ null。 */
    fun coverage(slot: Int, start: Int, end: Int): Pair<Float, Float>? {
        val slotStart = slotStart(slot)
        val slotEnd = slotStart + SLOT
        // Touching endpoints do not count as overlap; for slot 9 (540..600), the span 550..570
        // gives 10/60≈0.17 to 30/60=0.5.
        if (start >= slotEnd || end <= slotStart) return null
        val from = (maxOf(start, slotStart) - slotStart).toFloat() / SLOT
        val to = (minOf(end, slotEnd) - slotStart).toFloat() / SLOT
        // Catches empty or inverted spans that pass the overlap test, such as start equal to end
        // at 550.
        return if (to > from) from to to else null
    }
    /** 枠 index の見出し(=開始の時) */
    fun slotLabel(index: Int): String = "${slotStart(index) / 60}"

    /** 枠 slot が **1分でも何か(予定・打刻)にかぶっているか** */
    fun isBusy(slot: Int, events: List<DayEvent>, plans: List<DayPlan>): Boolean {
        val st = slotStart(slot); val en = st + SLOT
        // Half-open test: an event ending exactly at the slot start does not make the slot busy.
        return events.any { st < it.endMinutes && en > it.startMinutes }
                || plans.any { st < it.endMinutes && en > it.startMinutes }
    }

    /** 分を半時間の境界へ切り下げる */
    fun halfDown(minutes: Int): Int = (minutes / HALF) * HALF
    /** 分を半時間の境界まで切り上げる */
    fun halfUp(minutes: Int): Int = ((minutes + HALF - 1) / HALF) * HALF

    /** 30分席用の既定開始 **案**。[now] があれば半時間へ切り上げ(最大23:30)、無ければ9:00を案にする。 */
    fun firstGuess(now: Int?): Int = now?.let { minOf(halfUp(it), 1410) } ?: 9 * SLOT

    /** 分を "H:MM" 形式の文字列にする */
    fun label(minutes: Int): String =
        "%d:%02d".format(minutes / SLOT, minutes % SLOT)

    /**
     * (開始, 終了) の集合に含まれない **あく時間** を空白区間として返す。
     * - 開始位置は5分刻みへ切り上げ、[least] 分以上の空きだけ返す
     * - [now] 以降をあくとみなす(=いま / いまから先の空き)
     * - 1日の0:00..24:00 を物差しに置く
     */
    fun gaps(
        events: List<DayEvent>,
        plans: List<DayPlan>,
        now: Date = Date(),
        least: Int = 25
    ): List<Gap> {
        // Intervals are sorted but not merged, so overlaps are absorbed by taking the larger end
        // for the cursor.
        val busy = (events.map { it.startMinutes to it.endMinutes } +
                plans.map { it.startMinutes to it.endMinutes })
            .sortedBy { it.first }
        val calendar = Calendar.getInstance().apply { this.time = now }
        // Only the hour and minute of now are used, so its date plays no part.
        val nowMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // At 9:02, 542 rounds up to 545, and the search starts there.
        var cursor = maxOf(0, roundUp(nowMinutes))
        val out = mutableListOf<Gap>()
        for ((start, end) in busy) {
            // Spans starting before the cursor give a negative difference and add nothing; with
            // cursor 545, an event at 600 and least 25, Gap(545, 55) is added.
            if (start - cursor >= least) out.add(Gap(cursor, start - cursor))
            cursor = maxOf(cursor, end)
        }
        // 1440 is the end of the day, so the tail after the last busy span counts as a gap too.
        if (1440 - cursor >= least) out.add(Gap(cursor, 1440 - cursor))
        return out
    }

    /**
     * Both fields are in minutes: the start from midnight and the length.
     */
    data class Gap(val start: Int, val minutes: Int)

    /** 過去の日なら常に、今日なら枠が [now] までに終わっていれば、実績として置く。 */
    fun placesAsDeed(slotEnd: Int, isPastDay: Boolean, isToday: Boolean, now: Int): Boolean =
        isPastDay || (isToday && slotEnd <= now)

    /** 枠の **計画** で、開始をいまへ追従させる候補。
     *  いまを半時間へ切り下げ、枠の内へクランプ(終端-5分まで)。 */
    fun planStart(gapStart: Int, limit: Int, now: Int?): Int {
        if (now == null || now <= gapStart) return gapStart   // 将来の枠 / 入力がない＝開始はそのまま
        /**
         * With gapStart 540 and limit 600: now 575 gives 570, and now 600 is capped at 595; the
         * inner max keeps the cap from dropping below gapStart.
         */
        return minOf(maxOf(gapStart, halfDown(now)), maxOf(limit - 5, gapStart))
    }

    /** 枠 slot の中の **自由な あく時間** のうち、[from] 以降で最も早く始まるもの。 */
    fun opening(slot: Int, events: List<DayEvent>, plans: List<DayPlan>, from: Int, least: Int = 10): Gap? {
        val slotStart = slotStart(slot)
        // The search starts at from rounded down to the half hour, but never before the slot
        // opens.
        val earliest = maxOf(slotStart, halfDown(from))
        if (earliest >= slotStart + SLOT) return null
        val busy = events.map { it.startMinutes to it.endMinutes } +
            plans.map { it.startMinutes to it.endMinutes }
        // 開始が予定にはまる間は、塞がっている区間の終わりまで送る
        var s = earliest
        var guard = 0
        // At most 24 hops; after that, the current s is used as it stands.
        while (guard++ < 24) {
            val blockerEnd = busy.firstOrNull { (a, b) -> a <= s && b > s }?.second ?: break
            // 半時間へ切り上げると枠を越えるときは5分刻みにとどめる
            val snapped = halfUp(blockerEnd)
            // For slot 9, a blocker ending at 583 would round up to 600, which leaves the slot, so
            // it rounds to 585 instead.
            s = if (snapped < slotStart + SLOT) snapped else roundUp(blockerEnd)
            if (s >= slotStart + SLOT) return null
        }
        // The free length runs to the next busy start or to 1440, so it may reach beyond the
        // slot's end.
        val nextBusy = busy.map { it.first }.filter { it > s }.minOrNull() ?: 1440
        val freeMinutes = minOf(nextBusy, 1440) - s
        return if (freeMinutes >= least) Gap(s, freeMinutes) else null
    }
}

/**
 * 一日の線（カレンダーの実像）から、計画・記録と重なる予定を取り除く。
 * 計画や記録が指す予定 ID のもの、一行三昧の予定のうち作務の予定でないもの、
 * 作務の予定で対応する計画か書いた記録があるもの、所有記号で始まり書いた記録と
 * 開始時刻が合うものは、既に計画・記録の線として出るため二重に描かない。
 */
fun withoutOwn(events: List<DayEvent>, records: List<StoredSession>, plans: List<DayPlan>): List<DayEvent> {
    // Event IDs are compared only by the part before the first '-'.
    val owned = records.mapNotNull { it.calendarEventID }.toSet() +
        plans.mapNotNull { it.eventID }.toSet()
    return events.filter { event ->
        val prefix = event.id.substringBefore('-')
        when {
            owned.contains(prefix) -> false
            event.notes.contains("一行三昧") ->
                event.notes.contains("作務の予定") &&
                    !plans.any { plan -> same(event, plan) } &&
                    !records.any { r -> r.calendarEventID != null && near(event, r) }
            else -> {
                // 所有記号で始まらない予定は、そのまま残す。
                val head = event.title.firstOrNull()?.toString()
                // An empty title has no head and is kept.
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
    // All-day events are skipped, and the copies are sorted by start.
    return events.mapNotNull { event ->
        if (event.isAllDay) return@mapNotNull null
        if (event.notes.contains("一行三昧") && !event.notes.contains("作務の予定") &&
            !records.any { it.calendarEventID != null && near(event, it) }) {
            DayDeed(
                id = "calendar-${event.id}",
                title = plainTitle(event.title),
                startMinutes = event.startMinutes,
                minutes = event.minutes.coerceAtLeast(1),
                completed = !event.notes.contains("（途中で終了）"),
                fromCalendar = true,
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
    // If parseISO yields null for the record's start, the record never matches.
    val at = parseISO(record.start) ?: return false
    val c = Calendar.getInstance()
    c.time = at
    // Only the time of day is compared, so a record at 9:00 matches an event at 541 on any date.
    val start = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    return abs(event.startMinutes - start) <= 1
}
