package com.belritra.zenpomodoro

/**
 * The four tabs, each with its kanji title, reading and meaning.
 */
enum class Tab(val title: String, val reading: String, val meaning: String) {
    Shikan("只管", "しかん", "ただ、これひとつ"),
    Ichinichi("一日", "いちじつ", "朝に願い、暮れに省みる"),
    Samu("作務", "さむ", "日々の手仕事。なすべきこと"),
    Gyoji("行持", "ぎょうじ", "日々くり返すことが、そのまま道");

    /**
     * A getter, so L runs again on every read instead of once per constant.
     */
    val shownTitle: String get() = L(title)
    val shownLine: String get() = L("$reading ・ $meaning")
}
