/*
 * Renders one step of a multi-step sweep flow, chosen by the caller's `step`, and leaves every
 * transition to callbacks. onAdvance moves past the opening, look-back, tidying and resting pages;
 * onAnswer reports a keep or let-go decision for the current task; onFinish hands back the typed
 * guide text; and onCancel is offered under each step. The screen keeps only two pieces of local
 * state: the guide text here and a suggestion offset inside SuggestionPage. Everything else comes
 * from parameters. The private helpers draw word lines, suggestion pages, the three-stage header,
 * choice pills and proportional bars.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 払いの画面。
 *
 *  ・Opening — 四九日の言葉と説明
 *  ・Looking — かえりみ（前の四九日からの言葉と、向き合ったもの）
 *  ・Asking  — 抱えているものを一件ずつ、残すか下ろすか問う
 *  ・Tidying — 身のまわりのすすめ
 *  ・Resting — 自分のすすめ
 *  ・Standing — しるべ（次の四九日までの向かう先）
 */
@Composable
fun SweepScreen(
    step: Zen.SweepStep,
    count: Int,
    task: ZenTask?,
    position: String,
    currentGuide: String?,
    lookback: Lookback.Summary,
    words: List<Lookback.DayWords> = emptyList(),
    onAdvance: () -> Unit,
    onAnswer: (keep: Boolean) -> Unit,
    onFinish: (guide: String) -> Unit,
    onCancel: () -> Unit,
) {
    // The guide is keyed on currentGuide, so when the caller passes a different currentGuide the
    // edited text resets to it, and null becomes an empty string. While currentGuide stays the
    // same, edits survive recomposition.
    var guide by remember(currentGuide) { mutableStateOf(currentGuide ?: "") }
    val zen = LocalZen.current

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(40.dp))

        when (step) {
            Zen.SweepStep.Opening -> {
                Text(Shikunichi.shownWord, color = zen.ink, fontSize = zenPt(if (Lang.isJapanese) 56f else 40f))
                Spacer(Modifier.height(6.dp))
                Text(Shikunichi.shownReading, color = zen.inkFaint, fontSize = zenPt(11f))
                Spacer(Modifier.height(26.dp))
                Text(
                    "${Shikunichi.EXPLANATION}\n${Shikunichi.closing()}",
                    color = zen.inkSoft, fontSize = zenPt(13f), textAlign = TextAlign.Center,
                    lineHeight = zenPt(22f), modifier = Modifier.padding(horizontal = 32.dp)
                )
                Spacer(Modifier.height(20.dp))
                // When count is 0, the text says there is nothing to sweep. Otherwise the count
                // fills the {0} placeholder.
                Text(
                    if (count == 0) L("抱えているもので、払うものはありません")
                    else L("抱えているもの {0} 件を、ひとつずつ", count),
                    color = zen.inkFaint, fontSize = zenPt(10f)
                )
                Spacer(Modifier.height(18.dp))
                Text(
                    L("はじめる"),
                    color = zen.moss, fontSize = zenPt(14f),
                    modifier = Modifier.clickableNoRipple(onClick = onAdvance).padding(10.dp)
                )
            }
            Zen.SweepStep.Looking -> {
                Text(L("かえりみ"), color = zen.ink, fontSize = zenPt(40f))
                Spacer(Modifier.height(8.dp))
                Text(
                    L("顧 ・ 前の四九日（しくにち）から、今日まで"),
                    color = zen.inkFaint, fontSize = zenPt(11f)
                )

                // 言葉の振り返り（あれば最初に）
                if (words.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    Text(L("このあいだを、眺める。"), color = zen.inkSoft, fontSize = zenPt(14f))
                    Spacer(Modifier.height(4.dp))
                    Text(
                        L("朝と暮に残した言葉を、もう一度。"),
                        color = zen.inkFaint, fontSize = zenPt(10f)
                    )
                    Spacer(Modifier.height(14.dp))
                    // The word history is capped at 240dp and scrolls inside itself, so a long
                    // history does not push the rest of the step down. Each day shows its label
                    // plus only the morning and evening lines that are non-null.
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 240.dp)
                            .verticalScroll(rememberScrollState()).padding(horizontal = 32.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        words.forEach { day ->
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(day.label, color = zen.inkFaint, fontSize = zenPt(10f))
                                day.morning?.let { WordLine(L("朝"), it) }
                                day.evening?.let { WordLine(L("暮"), it) }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(28.dp))
                Text(L("向き合ったもの"), color = zen.inkSoft, fontSize = zenPt(14f))
                // An empty summary replaces the rows with a single placeholder sentence.
                if (lookback.isEmpty) {
                    Spacer(Modifier.height(12.dp))
                    Text(L("坐らなかった日にも、日は過ぎています。"), color = zen.inkFaint, fontSize = zenPt(11f))
                } else {
                    Spacer(Modifier.height(14.dp))
                    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                        // Every row receives the same lookback.minutes total, so the bar widths
                        // are comparable shares of one whole.
                        lookback.lines.forEach { LookbackRow(it, lookback.minutes) }
                    }
                }

                Spacer(Modifier.height(26.dp))
                // Only the label depends on count. Both labels call onAdvance, so the caller
                // decides which step follows when there are no tasks.
                Text(
                    if (count == 0) L("次へ") else L("払いへ"),
                    color = zen.moss, fontSize = zenPt(14f),
                    modifier = Modifier.clickableNoRipple(onClick = onAdvance).padding(10.dp)
                )
            }
            Zen.SweepStep.Asking -> {
                // With a null task, this step draws nothing of its own. Only the shared spacers
                // and the cancel link remain.
                if (task != null) {
                    // The header highlights index 0 here. Tidying and Resting pass 1 and 2 through
                    // SuggestionPage.
                    ThreeTotonoe(current = 0)
                    Text(L("これは、まだ自分のものですか"), color = zen.inkSoft, fontSize = zenPt(12f))
                    Spacer(Modifier.height(20.dp))
                    Text(
                        task.title, color = zen.ink, fontSize = zenPt(24f),
                        textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(Sweep.reason(task), color = zen.inkFaint, fontSize = zenPt(11f))

                    Spacer(Modifier.height(30.dp))
                    // 残す／下ろす
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top) {
                        // The first choice answers true (keep) and the second answers false (let
                        // go).
                        Choice(L("そのまま|払い"), zen.inkSoft) { onAnswer(true) }
                        Choice(L("下ろす"), zen.inkSoft) { onAnswer(false) }
                    }
                    Spacer(Modifier.height(18.dp))
                    // The position text is shown exactly as the caller supplies it.
                    Text(position, color = zen.inkGhost, fontSize = zenPt(10f))
                }
            }
            Zen.SweepStep.Tidying -> SuggestionPage(
                current = 1, title = L("身のまわりを整える"), lead = L("身のまわりにも、ひとつ手を入れませんか。"),
                items = Totonoe.SURROUNDINGS,
                note = L("全部でなくてよい。ひとつだけ。"),
                next = L("次へ"), onNext = onAdvance
            )
            Zen.SweepStep.Resting -> SuggestionPage(
                current = 2, title = L("自分を整える"), lead = L("自分にも、少し手を入れませんか。"),
                items = Totonoe.ONESELF,
                note = L("道場では、この日に髪を剃り、風呂を焚きました。"),
                next = L("標へ"), onNext = onAdvance
            )
            Zen.SweepStep.Standing -> {
                Text(L("しるべ"), color = zen.ink, fontSize = zenPt(40f))
                Spacer(Modifier.height(8.dp))
                Text(
                    L("標 ・ 次の四九日（しくにち）までの、向かう先"),
                    color = zen.inkFaint, fontSize = zenPt(11f)
                )
                Spacer(Modifier.height(22.dp))
                Text(L("次の四九日まで、何にあてますか"), color = zen.inkSoft, fontSize = zenPt(14f))
                Spacer(Modifier.height(16.dp))
                // Each keystroke is written straight into guide with no validation, so an empty
                // value is allowed, matching the hint below.
                BasicTextField(
                    value = guide, onValueChange = { guide = it },
                    textStyle = TextStyle(color = zen.ink, fontSize = zenPt(16f), textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)
                        .border(1.dp, zen.hairline, RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    L("空のままでも構いません。掲げたものは、次の四九日まで一日の頭に居ます。"),
                    color = zen.inkFaint, fontSize = zenPt(10f), textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 32.dp)
                )
                Spacer(Modifier.height(22.dp))
                Text(
                    L("これでよい"),
                    color = zen.moss, fontSize = zenPt(14f),
                    modifier = Modifier.clickableNoRipple { onFinish(guide) }.padding(10.dp)
                )
            }
        }

        // The cancel link sits outside the when block, so it appears under every step.
        Spacer(Modifier.height(36.dp))
        Text(
            L("やめる"),
            color = zen.inkFaint, fontSize = zenPt(11f),
            modifier = Modifier.clickableNoRipple(onClick = onCancel).padding(8.dp)
        )
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Shows a faint mark beside the text, top-aligned so that the first line of wrapped text sits
 * level with the mark.
 */
@Composable
private fun WordLine(mark: String, text: String) {
    val zen = LocalZen.current
    Row(verticalAlignment = Alignment.Top) {
        Text(mark, color = zen.inkGhost, fontSize = zenPt(12f))
        Spacer(Modifier.width(10.dp))
        Text(text, color = zen.ink, fontSize = zenPt(14f))
    }
}

/**
 * Shows one suggestion from items at a time, starting at the index from Totonoe.start(items.size).
 * Each tap on the link below steps one place further and wraps around. Its children are emitted
 * directly into the caller's Column.
 */
@Composable
private fun SuggestionPage(
    current: Int,
    title: String,
    lead: String,
    items: List<String>,
    note: String,
    next: String,
    onNext: () -> Unit
) {
    val zen = LocalZen.current
    // The offset is keyed on title, so going from Tidying to Resting (which have different titles)
    // resets it to 0 instead of carrying earlier taps over.
    var offset by remember(title) { mutableIntStateOf(0) }
    // The start is remembered per items list, so it is computed once per list and not on every tap
    // or recomposition.
    val start = remember(items) { Totonoe.start(items.size) }
    // The modulo keeps the index inside the list as offset grows. For example, with 5 items, start
    // 3 and 4 taps, the index is (3 + 4) % 5 = 2.
    val item = items[(start + offset) % items.size.coerceAtLeast(1)]

    ThreeTotonoe(current = current)
    Text(title, color = zen.ink, fontSize = zenPt(28f))
    Spacer(Modifier.height(18.dp))
    Text(lead, color = zen.inkSoft, fontSize = zenPt(14f))
    Spacer(Modifier.height(16.dp))
    Text(L("今日は、{0}。", item), color = zen.ink, fontSize = zenPt(18f), textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 32.dp))
    Spacer(Modifier.height(8.dp))
    Text(L("ほかのすすめを見る"), color = zen.inkFaint, fontSize = zenPt(10f),
        modifier = Modifier.clickableNoRipple { offset++ }.padding(6.dp))
    Spacer(Modifier.height(20.dp))
    Text(note, color = zen.inkGhost, fontSize = zenPt(10f), textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 32.dp))
    Spacer(Modifier.height(22.dp))
    Text(next, color = zen.moss, fontSize = zenPt(14f),
        modifier = Modifier.clickableNoRipple(onClick = onNext).padding(10.dp))
}

/**
 * Draws one entry per label in Totonoe.LABELS, prefixed by the numeral at the same index in
 * Totonoe.NUMERALS, so NUMERALS needs at least as many entries as LABELS. The entry at current is
 * drawn in ink and the rest in the ghost colour.
 */
@Composable
private fun ThreeTotonoe(current: Int) {
    val zen = LocalZen.current
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Totonoe.LABELS.forEachIndexed { index, label ->
            Text("${Totonoe.NUMERALS[index]} $label",
                color = if (index == current) zen.ink else zen.inkGhost, fontSize = zenPt(10f))
        }
    }
    Spacer(Modifier.height(26.dp))
}

// 選択肢（残す／下ろす）
@Composable
private fun Choice(title: String, tint: Color, onClick: () -> Unit) {
    Text(
        title,
        color = tint,
        fontSize = zenPt(14f),
        modifier = Modifier
            .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
            .clickableNoRipple(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 10.dp)
    )
}

// 振り返り1行：タイトルと、合計に対する割合の棒
@Composable
private fun LookbackRow(line: Lookback.Line, total: Int) {
    // The title is held to a single line so that every row keeps the same height above its bar.
    val zen = LocalZen.current
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(line.title, color = zen.ink, fontSize = zenPt(13f),
            maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // 合計に対する分の比率で棒を伸ばす（最小 1%）
        Row(Modifier.fillMaxWidth().height(2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            // The share is this line's fraction of the total, or 0 when the total is not positive.
            // For example, 30 of 120 minutes gives 0.25.
            val share = if (total > 0) line.minutes.toFloat() / total else 0f
            // The floor of 0.01 keeps a visible sliver for lines with zero or tiny minutes,
            // because Compose requires a weight above zero. With a share of 0.25, the bar weight
            // is 0.25 against a spacer of 0.75, so the bar fills a quarter of the row.
            Box(Modifier.weight(share.coerceAtLeast(0.01f)).fillMaxHeight()
                .background(zen.actual.copy(alpha = 0.55f)))
            // From a share of 0.99 upward, the spacer's weight would be 0.01 or less, and exactly
            // 0 at a share of 1, which Compose rejects. So the spacer is dropped, and the bar, as
            // the only weighted child, fills the row.
            if (share < 0.99f) {
                Spacer(Modifier.weight(1f - share.coerceAtLeast(0.01f)))
            }
        }
    }
}
