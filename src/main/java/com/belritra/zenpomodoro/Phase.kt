/*
 * Lists the three phase kinds with the name, glyph and guidance text shown for each.
 */
package com.belritra.zenpomodoro

/** 座りの間の種類。label / reading は表示名と読み、glyph は記号、
 *  instruction / aside は切り替わりで見せる案内とその補足。 */
enum class Phase(
    val label: String,
    val glyph: String,
    val reading: String,
    val instruction: String?,
    val aside: String? = null,
) {
    /**
     * Focus alone has no instruction and no aside; both are null.
     */
    Focus("味わう", "◉", "あじわう", null),
    ShortBreak("経行", "○", "きんひん",
        instruction = "立って、ゆっくり歩いてください",
        aside = "歩けないところなら、坐ったまま、背を伸ばして息を数えるだけでよい"),
    LongBreak("茶礼", "◎", "されい",
        instruction = "座を離れて、ひと息いれてください",
        aside = "離れられないなら、目を閉じるだけでよい"),
}
