package com.belritra.zenpomodoro

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The pattern ends in a literal 'Z', so the zone must be UTC for that suffix to hold.
 */
fun isoNow(date: Date = Date()): String {
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(date)
}

/** Local calendar day "yyyy-MM-dd". */
fun dayString(date: Date = Date()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

/** 日次キー ("yyyy-MM-dd") → Date。 */
fun dateFromDayString(key: String): Date? = runCatching {
    // Parses in the default zone. Unparseable keys give null instead of throwing.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key)
}.getOrNull()

/** 任意の日の 09:00 ローカル時刻を UTC ISO で返す。 */
fun dueISO(day: Date): String {
    // Calendar uses the default zone, so 09:00 is local time. In UTC+9, isoNow turns it into 00:00
    // UTC.
    val cal = Calendar.getInstance().apply {
        time = day
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return isoNow(cal.time)
}

/** 期限文字列から "yyyy-MM-dd" を得る。 */
fun dueDay(due: String): String = if (due.length <= 10) due else localDay(due)

/** 期限を monthDay の短いラベルに。解析できなければ日付文字列のまま返す。 */
fun dueLabel(due: String): String = try {
    // The Throwable catch also covers keys with too few parts or non-numeric parts.
    val p = dueDay(due).split("-")
    monthDay(p[1].toInt(), p[2].toInt())
} catch (e: Throwable) { dueDay(due) }

fun localDay(iso: String): String {
    // If neither pattern matches, the first ten characters are assumed to already be a day.
    val d = parseISO(iso) ?: return iso.take(10)
    return dayString(d)
}

fun parseISO(iso: String): Date? {
    for (patternStr in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        val f = SimpleDateFormat(patternStr, Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        f.isLenient = false
        runCatching { f.parse(iso) }.getOrNull()?.let { return it }
    }
    return null
}
