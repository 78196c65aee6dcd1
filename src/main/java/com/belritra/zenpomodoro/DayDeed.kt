/*
 * Turns stored sessions into the work actually done on one day, as start minute of the day plus
 * length in minutes. `of` keeps undeleted "focus" records whose parsed start falls on the given
 * day, takes the local hour and minute, rounds the length to whole minutes, and sorts by start.
 * The end and label are computed from those two fields on each access.
 */
package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date
import kotlin.math.max

/** カレンダーの予定ではなく、実際に記録した作務 */
data class DayDeed(
    val id: String,
    val title: String,
    val startMinutes: Int,
    val minutes: Int,
    val completed: Boolean,
    val fromCalendar: Boolean = false,
    val editable: Boolean = false,
) {
    val endMinutes: Int get() = startMinutes + minutes
    val startLabel: String get() = DayLine.label(startMinutes)

    companion object {
        /** その日の作務を時間順に変換する */
        fun of(records: List<StoredSession>, day: Date): List<DayDeed> {
            val key = dayString(day)
            return records
                .filter { it.deletedAt == null && it.phase == "focus" }
                .mapNotNull { record ->
                    val start = parseISO(record.start) ?: return@mapNotNull null
                    // Only the start decides the day, so a session running past midnight stays on
                    // its start day, and its endMinutes can exceed 1440.
                    if (dayString(start) != key) return@mapNotNull null
                    val end = parseISO(record.end) ?: return@mapNotNull null
                    val calendar = Calendar.getInstance().apply { time = start }
                    val startMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                        calendar.get(Calendar.MINUTE)
                    // For example, 25 min 29 s is 1,529,000 ms, about 25.48, which rounds to 25. A
                    // 20 s session, or one whose end is before its start, becomes 1.
                    val minutes = max(
                        Math.round((end.time - start.time).toDouble() / 60_000).toInt(), 1,
                    )
                    DayDeed(
                        id = record.id,
                        title = record.title,
                        startMinutes = startMinutes,
                        minutes = minutes,
                        completed = record.completed,
                        fromCalendar = false,
                        // 手書きの作務だけを編集可能にする
                        editable = record.isHandWritten,
                    )
                }
                .sortedBy { it.startMinutes }
        }
    }
}
