package com.belritra.zenpomodoro

/** 分を読みやすく(7時間12分 / 3時間 / 12分)。*/
fun spanText(minutes: Int): String {
    // For example, 432 gives 7 and 12, shown as "7時間12分", and 0 gives "0分".
    val h = minutes / 60; val m = minutes % 60
    return if (h == 0) L("{0}分", m)
    else if (m == 0) L("{0}時間", h)
    else L("{0}時間{1}分", h, m)
}
