/*
 * Holds the app's how-to guide as an ordered list of titled sections, each with a heading,
 * explanatory lines and optional button text. Every string passes through L inside a getter, so
 * the text is rebuilt on each read rather than fixed when the object is first initialized. A
 * section's link and web fields carry only label text; the calendar and site labels come from
 * CALENDAR_LINK and SITE_LINK.
 */
package com.belritra.zenpomodoro

/**
 * 使い方の案内。節ごとに題と説明の行を並べ、文言はすべて L で訳す。
 */
object HowTo {

    /** 案内のサイト */
    const val SITE = "https://site.example/"

    /**
     * A getter rather than an initializer, so each access calls L again and returns its current
     * result instead of a value captured once.
     */
    val SITE_LINK: String get() = L("案内の頁をひらく")

    /**
     * link and web default to null, so a section that omits them carries no button text; below,
     * only the day-page section sets link and only the last section sets web.
     */
    data class Section(
        val title: String,
        val lines: List<String>,
        val link: String? = null,   // 任意：ボタンの文字
        val web: String? = null,    // 任意：サイトを開くボタンの文字
    )

    /**
     * Used as the link label of the day-page section and, like SITE_LINK, is recomputed on every
     * read.
     */
    val CALENDAR_LINK: String get() = L("カレンダーとつなぐ（設定を開く）")

    /**
     * Builds a new list of six sections on every access, in display order, so callers that hold
     * one copy will not see text produced by a later read.
     */
    val sections: List<Section> get() = listOf(
        Section(
            title = L("四つの頁"),
            lines = listOf(
                L("只管（しかん）── ひとつのことに向かう時間。ここだけでも使えます"),
                L("一日（いちじつ）── 朝と暮の一行と、予定としたことの帯"),
                L("作務（さむ）── 手がけること。いつに置くか、いつまでにかを決められます"),
                L("行持（ぎょうじ）── くり返すこと。日々のものと、折々のもの"),
            )
        ),
        Section(
            title = L("一　作務と行持を書く"),
            lines = listOf(
                L("作務の頁の上の欄に、手がけることを書きます"),
                L("書いたものを押すと、いつに置くか（向き合う日）と、いつまでにか（期限）を決められます"),
                L("行持の頁には、くり返すことを書きます。毎日のものは日々、ときどきのものは折々に"),
                L("行持は、今日のぶんを済ませたら、左の丸を押します"),
            )
        ),
        Section(
            title = L("二　一日を書く"),
            lines = listOf(
                L("カレンダーとつなぐと、今日の予定が帯に並びます"),
                L("朝に「今日、大切にすること」、暮に「今日、心に残ったこと」を一行ずつ書きます"),
                L("帯の空いたところを押すと、作務を置いたり、したことを書き足したりできます"),
                L("置いた予定を押すと「これで始める」。掴んで別の時刻へ動かせます"),
                L("置いた予定と、坐ったこと（したこと）は、カレンダーにも書き出せます。書き出す先は設定で選びます"),
                L("したことを押すと、直したり消したりできます"),
                L("「心」の行を押すと、その日の三心の説明が開きます"),
            ),
            link = CALENDAR_LINK
        ),
        Section(
            title = L("三　只管で向かう"),
            lines = listOf(
                L("何にとりかかるかを書くか、右の一覧から作務・行持を選びます。作務や行持と結び付けなくても坐れます"),
                L("題目の左の朱の点は、作務・行持と結び付いている印です"),
                L("進み方を選ぶと、鐘が鳴り、身・息・心を調えてから坐ります"),
                L("線香が燃え尽きるまでが一坐。一坐や一炷では、そのあと経行（ゆっくり歩く時間）が入ります"),
                L("巡香は、選んだ作務をひとつずつ十分で巡ります。経行で「◯◯に留まる」を押すと、その作務のまま一坐を始めます"),
                L("経行のあいだに「つづけて坐る」を押すと、歩き終えたあと、そのまま次の坐へ入ります"),
                L("終わり方は二つ。手を離す ── ここまでにする（作務は置いておく。坐った時間は記録に残ります）"),
                L("了とする ── その作務を終える。題目が作務・行持と結び付いているときだけ出ます"),
                L("途中でやめても、失敗ではありません"),
            ),
        ),
        Section(
            title = L("四　四九日（しくにち）"),
            lines = listOf(
                L("四と九のつく日に、作務の頁へ印が灯ります。押すと、抱えているもの・身のまわり・自分を整えます"),
                L("最後に、次の四九日までの標（しるべ）を一行掲げます。次の四九日が来たら外れます"),
            ),
        ),
        Section(
            title = L("ほかの台でも"),
            lines = listOf(
                L("iPhone・Android・Mac・Windows の四つで、同じものが動きます"),
                L("設定の「端末をまたぐ」でつなぐと、機で置いたものを手もとで始められます"),
            ),
            web = SITE_LINK
        ),
    )
}
