/*
 * Holds the morning and evening questions and their example answers; every getter passes its
 * Japanese text through L again on each read.
 */
package com.belritra.zenpomodoro

/**
 * 朝と夕がひとつずつ投げかける問い。
 */
object DayQuestion {

    /** 朝の問い。 */
    val MORNING: String get() = L(MORNING_JA)

    /** 夕の問い。 */
    val EVENING: String get() = L(EVENING_JA)

    /**
     * MORNING and EVENING wrap these raw constants.
     */
    const val MORNING_JA = "今日、大切にすること。"
    const val EVENING_JA = "今日、心に残ったこと。"

    /** 答えを考えやすくするための、ごく短い見本。 */
    val MORNING_EXAMPLES: List<String> get() = listOf(
        L("急がない"),
        L("人の話をよく聞く"),
        L("ひとつずつ"),
        L("返事は、落ち着いてから"),
        L("食べるときは、食べる"),
        L("姿勢を正す"),
        L("できたところを見る"),
    )

    /**
     * Evening examples; like MORNING_EXAMPLES, a new list is built on each access.
     */
    val EVENING_EXAMPLES: List<String> get() = listOf(
        L("友人と笑った"),
        L("思ったより疲れていた"),
        L("夕方の風が気持ちよかった"),
        L("昼の味噌汁がおいしかった"),
        L("焦って言いすぎた"),
        L("最後まで書き切れた"),
        L("空がきれいだった"),
    )
}
