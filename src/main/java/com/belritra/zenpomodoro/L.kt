/*
 * Looks up display text by its Japanese source string, fills the {0}, {1}… placeholders and
 * formats month-day stamps. Every function branches on Lang.isJapanese, so changing that flag
 * changes the output of the next call.
 */
package com.belritra.zenpomodoro

// 英訳で数が 1 なのに複数形になった語(1 days など)を見つける型。
private val singularRule = Regex("(^|[^0-9.])1 (day|sit|task|record|thing)s\\b")

// 表示する文言は日本語の元文字列を鍵にしてここで引き、Lang で訳を引き分ける。
// 日本語ならそのまま、それ以外は英訳表から引き、無ければ元の日本語をそのまま出す。
// 「|」より後ろは表示しない。{0}{1}… は後ろの引数を文字列にして置き換える。
fun L(ja: String, vararg args: Any?): String {
    val shown = ja.substringBefore("|")
    // The table is keyed by the whole string, including any part after '|', but the fallback is
    // only the part before it.
    val base = if (Lang.isJapanese) shown else English.table[ja] ?: shown
    val text = args.withIndex().fold(base) { acc, (i, v) ->
        acc.replace("{$i}", v.toString())
    }
    // Only translated text is singularized: "1 days" becomes "1 day", while "11 days" and "0.1
    // days" stay as they are, because the 1 must not follow a digit or a dot.
    return if (Lang.isJapanese) text else singular(text)
}

// 訳の文中の「1 単語s」を単数に戻す。
private fun singular(text: String): String =
    singularRule.replace(text) {
        "${it.groupValues[1]}1 ${it.groupValues[2]}"
    }

// 月日を表示の形にする。日本語は1月5日、英語は Jan 5。
fun monthDay(month: Int, day: Int): String =
    if (Lang.isJapanese) "${month}月${day}日"
    else {
        val names = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
        if (month in 1..12) "${names[month - 1]} $day" else "$month/$day"
    }

// 本体が持つ「1月15日 25分」のような日本語の日付表示を、英語では先頭の月日だけ
// 読み替え、以降はそのまま通す。
fun stampShown(stamp: String): String {
    if (Lang.isJapanese) return stamp
    val m = Regex("""^(\d+)月(\d+)日 (.+)$""").find(stamp) ?: return stamp
    val md = monthDay(m.groupValues[1].toInt(), m.groupValues[2].toInt())
    return "$md ${m.groupValues[3]}"
}
