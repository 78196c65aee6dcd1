/*
 * Holds one calendar event for the day as a start minute and a length, with the same derived end
 * and label as DayDeed. The companion holds fixed marker strings and a glyph set.
 */
package com.belritra.zenpomodoro

/** その日の予定 */
data class DayEvent(
    val id: String,
    val title: String,
    val startMinutes: Int,
    val minutes: Int,
    /** カレンダーの名前 */
    val calendarName: String,
    /** カレンダーに書かれていた説明文 */
    val notes: String = "",
    /** 終日の予定かどうか */
    val isAllDay: Boolean = false,
) {
    val endMinutes: Int get() = startMinutes + minutes
    val startLabel: String get() = DayLine.label(startMinutes)

    companion object {
        const val OWN_MARK = "一行三昧"

        val OWN_GLYPHS = setOf("◯", "·", "‥", "◉", "○", "◎")

        const val PLAN_NOTE = "作務の予定"
    }
}
