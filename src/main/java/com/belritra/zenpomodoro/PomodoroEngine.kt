package com.belritra.zenpomodoro

/// 秒数を、今日の集計の「記録1行」のラベルにする。
/// 1分に満たないものは分へ丸めると 0 になるので、その旨を伝えて残す。
fun tallyLabel(seconds: Long): String =
    if (seconds < 60) "1分に満たず" else estimateLabelJa(minutesOf(seconds))

/// 秒を、分の数へ四捨五入して変える。
fun minutesOf(seconds: Long): Int = Math.round(seconds / 60.0).toInt()

/// 分数を「何分・何時間・何時間何分」のラベルにする（表示言語に合わせる）。
fun estimateLabel(minutes: Int): String = when {
    minutes < 60 -> L("{0}分", minutes)
    minutes % 60 == 0 -> L("{0}時間", minutes / 60)
    else -> L("{0}時間{1}分", minutes / 60, minutes % 60)
}

/**
 * Always uses the Japanese units, whatever the display language, unlike `estimateLabel`.
 */
private fun estimateLabelJa(minutes: Int): String = when {
    minutes < 60 -> "${minutes}分"
    minutes % 60 == 0 -> "${minutes / 60}時間"
    else -> "${minutes / 60}時間${minutes % 60}分"
}

/// 残り時間の表示（m:ss、時に渡る時は h:mm:ss）。
fun formatSpan(seconds: Long): String {
    // Negative seconds show as "0:00". For example, 3725 becomes "1:02:05" and 125 becomes "2:05".
    // In the m:ss form the fourth argument goes unused.
    val s = maxOf(0L, seconds)
    return String.format(
        if (s >= 3600) "%d:%02d:%02d" else "%d:%02d",
        if (s >= 3600) s / 3600 else s / 60,
        if (s >= 3600) (s % 3600) / 60 else s % 60,
        s % 60
    )
}
