/*
 * Builds the look-back view. summary picks the unread span from the day after the nearest earlier
 * day that previous finds, or after a later sweep mark, through today, and totals the focus
 * records in it per title. words gathers each day's morning and evening notes within a span. Day
 * keys are "yyyy-MM-dd" strings compared as text, and nextDay and between parse them, falling back
 * when parsing fails.
 */
package com.belritra.zenpomodoro

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** 分を読みやすく(7時間12分 / 3時間 / 12分)。*/
fun spanText(minutes: Int): String {
    // 432 minutes gives h 7 and m 12 and takes the hours-and-minutes form; 180 takes the
    // hours-only form; 45 takes the minutes-only form.
    val h = minutes / 60; val m = minutes % 60
    return if (h == 0) L("{0}分", m)
    else if (m == 0) L("{0}時間", h)
    else L("{0}時間{1}分", h, m)
}

/**
 * ふりかえり: 直近の式日の翌日から今日までの focus 記録と,
 * 各日のひとこと (朝・夕) をまとめます.
 */
object Lookback {

    // 一覧の上限です.
    const val AT_MOST = 6

    /** 一つの行 (タイトル, 分, 座)です. */
    data class Line(val title: String, val minutes: Int, val sessions: Int)

    data class Summary(
        val days: Int,
        val minutes: Int,
        val sessions: Int,
        val lines: List<Line>,
        val from: String = "",
        val to: String = ""
    ) {
        /**
         * Emptiness is judged by the session count, so a span whose records last zero seconds
         * still counts as non-empty.
         */
        val isEmpty: Boolean get() = sessions == 0

        // 見出しの一行です. 座が無ければその旨だけを出します.
        val headline: String
            get() = if (isEmpty)
                /**
                 * With no sessions only the day count is filled in; otherwise {0} is the days, {1}
                 * the sessions and {2} the spanText of the total minutes.
                 */
                L("\u3053\u306e {0} \u65e5\u3001\u5750\u306f\u3042\u308a\u307e\u305b\u3093", days)
            else
                L("\u3053\u306e {0} \u65e5\u3067 {1} \u5750\u3001{2}", days, sessions, spanText(minutes))
    }

    // 前回の既読日 (なければ直近の式日) の翌日から今日までの focus 記録を
    // 題目ごとに集計します.
    fun summary(
        records: List<StoredSession>,
        @Suppress("UNUSED_PARAMETER") tasks: List<ZenTask>,
        lastSwept: String? = null,
        on: Date = Date()
    ): Summary {
        val today = dayString(on)
        val beforeDay = dayString(previous(on) ?: on)   // 直近の式日
        // 前回の既読日, なければ直近の式日です.
        val floor = lastSwept ?: beforeDay
        // The start is clamped: a sweep mark after today is pulled back to today, a mark before
        // the found day is lifted to that day, and the span begins on the next day. With a mark of
        // today, from is tomorrow, between gives -1 and unreadDays is raised to 1, while the
        // window stays empty. The filter below compares days as strings, with both bounds
        // inclusive.
        val from = nextDay(maxOf(beforeDay, minOf(floor, today)))
        // 期間の日数 (最低 1 日)です.
        val unreadDays = maxOf(between(from, today) + 1, 1)

        // 期間内の focus 記録です.
        val window = records.filter { r ->
            r.phase == "focus" && localDay(r.start) in from..today
        }
        // 題目ごとの秒数と回数を集計します.
        val seconds = mutableMapOf<String, Long>()
        val count = mutableMapOf<String, Int>()
        // Untitled records are left out of the per-title lines but still count in the total
        // minutes and sessions below, so the lines can add up to less than the total.
        for (r in window) {
            val title = r.title.trim()
            if (title.isEmpty()) continue             // 題の無い記録は数えません
            seconds[title] = (seconds[title] ?: 0L) + spanSeconds(r)
            count[title] = (count[title] ?: 0) + 1
        }
        val totals = seconds.mapValues { minutesOf(it.value) }
        // Highest minutes come first, ties are broken by title in ascending order, and only
        // AT_MOST lines are kept.
        val lines = totals.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(AT_MOST)
            .map { Line(it.key, it.value, count[it.key] ?: 0) }

        return Summary(
            days = unreadDays,
            minutes = minutesOf(window.sumOf { spanSeconds(it) }),
            sessions = window.size, lines = lines,
            from = from, to = today)
    }


    /** 一日のひとこと (朝・夕)です. */
    data class DayWords(val day: String, val morning: String?, val evening: String?) {
        /** 見出し (月日)です. */
        val label: String get() {
            // A well-formed key splits into year, month and day, and month and day go to monthDay;
            // any other key is shown raw.
            val p = day.split("-").mapNotNull { it.toIntOrNull() }
            return if (p.size == 3) monthDay(p[1], p[2]) else day
        }
    }

    // 期間内の, 削除されていない日のひとことを古い順に返します.
    // 朝も夕も空の日は出しません.
    fun words(notes: List<DayNote>, from: String, to: String): List<DayWords> {
        val out = mutableListOf<DayWords>()
        for (n in notes) {
            if (n.deletedAt != null) continue
            // Deleted notes are skipped first; the range check is inclusive and compares strings.
            if (n.day < from || n.day > to) continue
            val m = n.intention.trim()
            val e = n.reflection.trim()
            if (m.isEmpty() && e.isEmpty()) continue
            // Blank fields become null, so a day with only a morning note keeps evening as null.
            out.add(DayWords(n.day, if (m.isEmpty()) null else m,
                            if (e.isEmpty()) null else e))
        }
        return out.sortedBy { it.day }
    }

    // before より前の直近の式日を, 最大 11 日遡って探します.
    fun previous(before: Date = Date()): Date? {
        // Checks 1 through 11 days back, nearest first, keeping the time of day from before.
        // Returns the first day for which Shikunichi.isToday holds, or null if none of them does.
        var back = 1
        while (back < 12) {
            val d = java.util.Calendar.getInstance().apply {
                time = before; add(java.util.Calendar.DAY_OF_MONTH, -back)
            }.time
            if (Shikunichi.isToday(d)) return d
            back++
        }
        return null
    }

    // 記録の開始から終了までの秒数です. 日時が読めなければ 0 です.
    private fun spanSeconds(record: StoredSession): Long {
        // If either timestamp cannot be parsed, the record counts as zero seconds; integer
        // division drops the leftover milliseconds.
        val start = parseISO(record.start)?.time ?: return 0L
        val end = parseISO(record.end)?.time ?: return 0L
        return (end - start) / 1000L
    }

    // "yyyy-MM-dd" の翌日です. 読めなければそのまま返します.
    private fun nextDay(key: String): String = runCatching {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Any parse failure is caught by runCatching, and the key comes back unchanged.
        val date = f.parse(key)!!
        dayString(java.util.Calendar.getInstance().apply { time = date; add(java.util.Calendar.DAY_OF_MONTH, 1) }.time)
    }.getOrDefault(key)

    // from から to までの日数です. 読めなければ 0 です.
    private fun between(from: String, to: String): Int = runCatching {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Rounding absorbs days of 23 or 25 hours: 23 hours is 0.958 days, which rounds to 1.
        val time = f.parse(to)!!.time
        ((time - f.parse(from)!!.time) / 86400000.0).roundToInt()
    }.getOrDefault(0)

}
