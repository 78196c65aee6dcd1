package com.belritra.zenpomodoro

import java.time.LocalDate
import java.util.Calendar
import java.util.Date

/**
 * 一心 — the three hearts of practice, which turn by the day in rotation.
 */
enum class Isshin(
    private val phraseJa: String,
    private val readingJa: String,
    private val glossJa: String
) {
    /**
     * Declaration order is the rotation order: reordering these changes which heart falls on a
     * given date.
     */
    Kishin("喜心", "きしん", "この一事に取りかかれる縁を、喜ぶ"),
    Roshin("老心", "ろうしん", "細部にまで、わが子のように手をかける"),
    Daishin("大心", "だいしん", "出来不出来に揺れず、ただ淡々と");

    val phrase: String get() = L(phraseJa)

    /** The kana under [phrase] in Japanese; in other languages, the phrase itself. */
    val reading: String get() = if (Lang.isJapanese) readingJa else phraseJa
    val gloss: String get() = L(glossJa)

    companion object {
        /** Today's heart — derived from the epoch day of the local date.
         *  Floored modulo keeps it stable for dates before the epoch too. */
        fun of(day: Date = Date()): Isshin {
            // The calendar uses the default time zone, so the day boundary is local midnight.
            val cal = Calendar.getInstance().apply { time = day }
            val epochDay = LocalDate.of(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
            ).toEpochDay()
            // Epoch day 0 gives Kishin; day -1 gives floorMod 2, Daishin, where plain % would give
            // -1.
            return entries[Math.floorMod(epochDay, 3L).toInt()]
        }
    }
}
