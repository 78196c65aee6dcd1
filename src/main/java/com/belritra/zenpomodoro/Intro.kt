/*
 * Defines the introduction as plain page data and shows it as a swipeable walkthrough.
 * `Intro.pages` rebuilds its list of three pages on every read, passing each string through `L`.
 * `IntroScreen` feeds that list to a `HorizontalPager`. The pager's current page then drives the
 * dot indicator, whether "back" is visible, the label of the main button and whether "skip" is
 * visible. `onFinish` is reached only from the main button on the last page or from the skip link
 * on the other pages. `IntroPageBody` lays out one page, and `IntroPage` is a `PagerScope` entry
 * point that delegates to it.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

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
        /**
         * Localized through `L` on every read, like `word`; only `reading` picks between the raw
         * fields by language.
         */
        val note: String get() = L(noteJa)
    }

    /**
     * `heading` and `body` hold text that has already been passed through `L` when `pages` built
     * the page. `terms` defaults to empty, and `IntroPageBody` then skips the glossary block
     * entirely.
     */
    data class Page(
        val heading: String,
        val body: String,
        val terms: List<Term> = emptyList()
    )

    /**
     * A getter rather than a stored list: each access builds new `Page` objects and calls `L`
     * again, so the text follows the current language. `IntroScreen` reads it several times per
     * composition (size, lastIndex, indices, indexing), and each read gets an equal, freshly built
     * list.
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

@Composable
fun IntroScreen(onFinish: () -> Unit) {
    val zen = LocalZen.current
    // The count is read through a lambda, so it comes from `Intro.pages.size`, which is 3 here.
    val pager = rememberPagerState(pageCount = { Intro.pages.size })
    val scope = rememberCoroutineScope()
    // Reading `currentPage` during composition means a swipe or an animated scroll recomposes the
    // indicator, the back link, the main button label and the skip link together.
    val index = pager.currentPage
    // With three pages `lastIndex` is 2, so `isLast` is true only while page index 2 is current.
    val isLast = index == Intro.pages.lastIndex

    // 範囲外のページ指定は無視する
    fun go(target: Int) {
        // `animateScrollToPage` suspends, so it runs in the composition's coroutine scope. The
        // range check drops targets such as -1 or 3 instead of passing them on.
        if (target in Intro.pages.indices) scope.launch { pager.animateScrollToPage(target) }
    }

    Box(Modifier.fillMaxSize().background(zen.paper)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // `weight(1f)` gives the pager all the height left after the indicator, the button row
            // and the spacers are measured.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { idx ->
                IntroPageBody(Intro.pages[idx])
            }

            // ── ページインジケータ ──
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one dot per page; only the dot whose index equals the current page uses
                // `inkSoft`.
                Intro.pages.indices.forEach { i ->
                    Box(
                        Modifier.size(5.dp).clip(CircleShape)
                            .background(if (i == index) zen.inkSoft else zen.inkGhost)
                    )
                }
            }
            Spacer(Modifier.height(22.dp))

            // ── 遷移行：「戻る」 /「次へ・はじめる」 ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // This fixed 72dp slot is mirrored by the 72dp spacer after the main button, which
                // keeps the main button centered whether or not "back" shows.
                Box(Modifier.width(72.dp), contentAlignment = Alignment.Center) {
                    // On page 0 "back" is made fully transparent and gets no click handler, but it
                    // still takes its space, so the row does not shift when it appears.
                    Text(
                        text = L("戻る"),
                        fontSize = zenPt(13f), color = zen.inkSoft,
                        modifier = Modifier.alpha(if (index == 0) 0f else 1f)
                            .then(if (index == 0) Modifier else Modifier.clickableNoRipple { go(index - 1) })
                            .padding(8.dp),
                    )
                }
                // On the last page the label switches and a tap calls `onFinish`; on every other
                // page a tap advances by one through `go`.
                Text(
                    text = if (isLast) L("はじめる") else L("次へ"),
                    fontSize = zenPt(15f), color = zen.moss,
                    modifier = Modifier.clip(RoundedCornerShape(24.dp))
                        .border(1.dp, zen.hairline, RoundedCornerShape(24.dp))
                        .clickableNoRipple { if (isLast) onFinish() else go(index + 1) }
                        .padding(horizontal = 34.dp, vertical = 10.dp),
                )
                Spacer(Modifier.width(72.dp))
            }
            Spacer(Modifier.height(14.dp))
            // ── 読み飛ばす ──
            val skipDim = Modifier.alpha(if (isLast) 0f else 1f)
                .then(if (isLast) Modifier else Modifier.clickableNoRipple(onFinish))
            // `skipDim` hides the skip link and drops its click handler on the last page, where
            // the main button already finishes the intro. The link keeps its height, so the layout
            // stays the same on every page.
            Text(
                text = L("読み飛ばす"),
                fontSize = zenPt(12f), color = zen.inkFaint,
                modifier = skipDim.padding(8.dp),
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun IntroPageBody(page: Intro.Page) {
    val zen = LocalZen.current
    // Vertical scrolling lets a long body plus the term rows stay reachable on short screens.
    // `Arrangement.Center` centers the content when it fits.
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        EnsoMark(size = 64)
        Spacer(Modifier.height(30.dp))
        Text(
            text = page.heading,
            fontSize = zenPt(24f), color = zen.ink,
            textAlign = TextAlign.Center, lineHeight = zenPt(36f),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = page.body,
            fontSize = zenPt(14f), color = zen.inkSoft,
            textAlign = TextAlign.Center, lineHeight = zenPt(24f),
        )
        // Among the three pages, only the second one has terms, so only it gets this block.
        if (page.terms.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            for (term in page.terms) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The word column is 72dp in Japanese and 104dp otherwise, making room for
                    // longer localized words.
                    Column(Modifier.width(if (Lang.isJapanese) 72.dp else 104.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(term.word, fontSize = zenPt(17f), color = zen.ink)
                        // In Japanese this shows the kana reading; in other languages `reading`
                        // returns the untranslated source word instead.
                        Text(term.reading, fontSize = zenPt(9f), color = zen.inkFaint)
                    }
                    Spacer(Modifier.width(14.dp))
                    Text(term.note, fontSize = zenPt(12f), color = zen.inkSoft)
                }
            }
        }
    }
}

/**
 * Renders page `page` of `Intro.pages` through the same body used by `IntroScreen`. An index
 * outside 0..2 throws from the list lookup.
 */
@Composable fun PagerScope.IntroPage(page: Int) { IntroPageBody(Intro.pages[page]) }
