/*
 * Decides when the app may ask for feedback and builds the mail subject and body; mayAsk compares
 * whole calendar days through between and day, and the body adds the app version and
 * Device.description.
 */
package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

object Feedback {
    /** 送り先。 */
    const val ADDRESS = "support@mail.example"

    const val FORM_ADDRESS = ""

    const val DAYS = 7
    const val SITTINGS = 20
    const val QUIET_DAYS = 120

    /** 聞くかどうか。初回から DAYS 日、SITTINGS 回以上、前回から QUIET_DAYS 日。 */
    fun mayAsk(firstSat: Date?, sittings: Int, lastAsked: Date?, on: Date = Date()): Boolean =
        firstSat != null && sittings >= SITTINGS &&
            between(firstSat, on) >= DAYS &&
            (lastAsked == null || between(lastAsked, on) >= QUIET_DAYS)

    /**
     * Rounds so that a 23- or 25-hour span across a clock change still counts as one day, since
     * 82,800,000 / 86,400,000 ≈ 0.96 rounds to 1.
     */
    private fun between(from: Date, to: Date): Int =
        ((day(to) - day(from)) / 86_400_000.0).roundToInt()

    /** 時刻は捨てて日付で数える。 */
    private fun day(d: Date): Long =
        Calendar.getInstance().apply {
            // Uses the default time zone, so 23:59 one day and 00:01 the next are one day apart.
            time = d
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    val system: String get() = Device.description

    /** 本文の雛型。 */
    fun mailBody(version: String): String {
        val greeting = L("ここから上に、お書きください。")
        val privacy = L("記録や作務の中身は、こちらには送られません。")
        // The leading blank lines leave room for the user to write above the separator.
        return "\n\n────────────\n$greeting\n$privacy\n" +
            L("版 {0}（{1}）", version, system)
    }

    val SUBJECT: String get() = L("一行三昧について")
}
