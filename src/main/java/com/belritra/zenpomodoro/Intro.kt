package com.belritra.zenpomodoro

/**
 * The introduction pages and their glossary terms.
 */
object Intro {
    /** A glossary item: a Japanese word, its kana reading, and a note. */
    data class Term(
        private val wordJa: String,
        private val readingJa: String,
        private val noteJa: String
    ) {
        // Term keeps its text as Japanese source and localizes on read.
        val word: String get() = L(wordJa)

        /** The kana under [word] in Japanese; in other languages, the word itself. */
        val reading: String get() = if (Lang.isJapanese) readingJa else wordJa
        val note: String get() = L(noteJa)
    }

    /**
     * Only the second page sets terms; the others rely on the empty default.
     */
    data class Page(
        val heading: String,
        val body: String,
        val terms: List<Term> = emptyList()
    )

    /**
     * Built anew on every read rather than stored, so each string is localized for the language in
     * effect when the pages are asked for.
     */
    val pages: List<Page>
        get() = listOf(
            Page(
                heading = L("一日一日を、\n十二分に味わいきる"),
                body = L(
                    "そのための道具です。\nこなした数を増やすためでも、\n空き時間を埋めるためでもありません。\n\n十二分に味わいきった一日は、\nただタスクを片付けきった一日とは、\n別のものです。"
                )
            ),
            Page(
                heading = L("四つの頁で、\nそこへ向かいます"),
                body = L("向き合うことを決めて、今日に落とし込み、\nそして向かう。\nまずは只管だけでも使えます。"),
                terms = listOf(
                    Term(wordJa = "作務", readingJa = "さむ", noteJa = "向き合うことを、決める"),
                    Term(wordJa = "行持", readingJa = "ぎょうじ", noteJa = "くり返すことを、決める"),
                    Term(wordJa = "一日", readingJa = "いちじつ", noteJa = "今日に、落とし込む"),
                    Term(wordJa = "只管", readingJa = "しかん", noteJa = "そして、向かう")
                )
            ),
            Page(
                heading = L("ひとつのことに、\nなりきる"),
                body = L(
                    "一行三昧（いちぎょうざんまい）。\nひとつの行いに、身も心も入りきること。\n\nいま向き合うことを、ひとつ決める。\n決めたら、それだけをする。\n終えたら、次のひとつへ。\n気がそれても、気づいたところから戻ればよい。\n\nひとつひとつに入りきった時間が、\n充実した一日になります。"
                )
            )
        )
}
