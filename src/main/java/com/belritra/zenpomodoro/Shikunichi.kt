package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date

object Shikunichi {
    // Canonical Japanese word and reading.
    const val WORD = "四九日"
    const val READING = "しくにち"

    val shownWord: String get() = if (Lang.isJapanese) WORD else "Shikunichi"
    val shownReading: String get() = L("しくにち")

    /** Explanation of the day, translated on each access. */
    val EXPLANATION: String
        get() = L(
            "禅の道場では、四と九のつく日を、髪を剃り、風呂を焚き、衣を洗う日にあてます。\n" +
            "身のまわりを整える日。\n" +
            "ここでは三つを整えます ── 抱えているもの、身のまわり、自分。"
        )

    /** True when the day of the month ends in 4 or 9. */
    fun isToday(date: Date = Date()): Boolean {
        val d = Calendar.getInstance().apply { time = date }
        val day = d.get(Calendar.DAY_OF_MONTH)
        // Matches the 4th, 9th, 14th, 19th, 24th and 29th; the 31st gives 1, so it never matches.
        return day % 10 == 4 || day % 10 == 9
    }

    /**
     * The next four-and-nine day after `after`, or null if none within eleven days.
     */
    fun next(after: Date = Date()): Date? {
        // The widest gap is 6 days (29th to the 4th after a 31-day month), so a match is always
        // found.
        for (ahead in 1 until 12) {
            val c = Calendar.getInstance().apply {
                time = after
                // add rolls over month ends, e.g. 30 January plus 5 days is 4 February.
                add(Calendar.DAY_OF_MONTH, ahead)
            }
            if (isToday(c.time)) return c.time
        }
        return null
    }

    /** The closing line for `on`'s day. */
    fun closing(on: Date = Date()): String = if (isToday(on)) {
        L("今日は、整える日です。")
    } else {
        L("今日は四九日ではありません。それでも、いま整えられます。\n次の四九日は、暦のとおりに来ます。")
    }
}
