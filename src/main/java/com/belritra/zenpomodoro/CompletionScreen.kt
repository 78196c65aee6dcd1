/*
 * Shows the end-of-session screen: an ensō mark and closing message, then either a rounds list of
 * tasks to stay with or the finished title, followed by restart, put-down and, only when a task is
 * linked, complete buttons. A review prompt may appear at the top. Whether it appears depends on
 * the focus-session history and on when the user was last asked, and showing it records the
 * current time. The dwell chips and StayChip share one private pill-shaped chip.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Date

/** ポモドーロ/フロー終点の余韻と、続けるか置くかの選択。 */
@Composable
fun CompletionScreen(
    finished: PomodoroEngine.Finished,
    linkedTask: ZenTask?,
    saying: Saying,
    onRestart: () -> Unit,
    onComplete: () -> Unit,
    onPutDown: () -> Unit,
    /** 周回モードのとき、留まる先として差し出す作務の名。 */
    dwellTitles: List<String> = emptyList(),
    onDwell: (String) -> Unit = {},
) {
    val z = LocalZen.current
    Column(
        Modifier.fillMaxWidth().padding(top = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AskReview()
        EnsoMark(size = 84, dot = z.moss)
        Spacer(Modifier.height(14.dp))
        Text(L("おつかれさまでした"), color = z.ink, fontSize = zenPt(16f))
        Spacer(Modifier.height(8.dp))
        // Rounds mode replaces the single title line with the dwell list. Otherwise the title line
        // is shown only when the title has non-blank text.
        if (finished.mode.usesRounds) {
            RoundsDwellList(dwellTitles, onDwell)
            Spacer(Modifier.height(8.dp))
        } else if (finished.title.isNotBlank()) {
            Text(L("「{0}」", finished.title), color = z.inkSoft, fontSize = zenPt(13f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(4.dp))
        }
        Text(L(finished.mode.title), color = z.inkFaint, fontSize = zenPt(11f))
        Spacer(Modifier.height(22.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PaperButton(L("もう一度"), onClick = onRestart)
            PaperButton(L("手を離す"), onClick = onPutDown)
            // The complete action exists only for a linked task, so the row holds two or three
            // buttons.
            if (linkedTask != null) PaperButton(L("了とする"), onClick = onComplete)
        }
        // Without a linked task, the early return skips the explanatory note below.
        if (linkedTask == null) return@Column
        Spacer(Modifier.height(6.dp))
        // Occasional tasks get a different reading of "了とする": they are faced for today rather than
        // finished.
        Text(
            if (linkedTask.isOccasional) L("「了とする」は、今日ここに向き合ったということ。「手を離す」は、いったん置くこと。")
            else L("「了とする」はこの作務を終えること。「手を離す」はいったん置くこと。"),
            color = z.inkFaint, fontSize = zenPt(10f), modifier = Modifier.padding(horizontal = 20.dp),
        )
    }
}

/** 長く坐ってきた人に、ひとこと声をお願いする。聞いたらその時刻をしまい、しばらくは聞かない。 */
@Composable
private fun AskReview() {
    val z = LocalZen.current
    val app = Zen.instance
    // Decided once per completion screen: the first sitting and the count come from the focus records.
    val asks = remember {
        // Only focus-phase records count. sat.size is the number of focus sittings, and first is
        // the earliest start, or null when there are none.
        val sat = app.sessions.records.map { it.asRecord() }.filter { it.phase == Phase.Focus }
        val first = sat.minOfOrNull { it.startMillis }?.let(::Date)
        // A stored value of zero or less is treated as never asked and passed on as null.
        val lastAsked = app.settings.lastAskedForReviewAt.takeIf { it > 0 }?.let(::Date)
        Feedback.mayAsk(first, sat.size, lastAsked)
    }
    // The decision is taken once, inside remember. Either button sets open to false, which hides
    // the prompt for the rest of this screen.
    var open by remember { mutableStateOf(asks) }
    if (!open) return
    // Keyed on Unit, this runs once when the prompt enters composition, not on each recomposition.
    // The stored time then reaches mayAsk on a later completion screen.
    LaunchedEffect(Unit) { app.settings.lastAskedForReviewAt = System.currentTimeMillis() }
    Column(Modifier.padding(bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(L("よろしければ、使ってみての声をお聞かせください。"), color = z.inkSoft, fontSize = zenPt(12f))
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PaperButton(L("声を届ける")) { open = false; app.care.sendFeedback() }
            PaperButton(L("またこんど")) { open = false }
        }
    }
}

/** 「一巡しました。」と、作務があればその一覧を選べるチップとして並べる。 */
@Composable
fun RoundsDwellList(titles: List<String>, onDwell: (String) -> Unit) {
    val z = LocalZen.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(L("一巡しました。"), color = z.ink, fontSize = zenPt(14f))
        if (titles.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(L("いま、居たい作務はありますか。"), color = z.inkSoft, fontSize = zenPt(13f))
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Each chip passes its own title back through onDwell.
                for (t in titles) DwellChip(t) { onDwell(t) }
            }
        }
    }
}

/** 指定の作務に留まるためのチップ。 */
@Composable
fun StayChip(title: String, onStay: () -> Unit) = DwellChip(L("「{0}」に留まる", title), onStay)

/**
 * Modifier order matters here. The outer 24dp padding is a margin outside the border. The border
 * and the click area both enclose the inner 18×8dp padding, so the whole pill responds to taps.
 * RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill shape.
 */
@Composable
private fun DwellChip(label: String, onClick: () -> Unit) {
    val z = LocalZen.current
    Text(
        label, color = z.ink, fontSize = zenPt(13f), maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .border(1.dp, z.hairline, RoundedCornerShape(50))
            .clickableNoRipple(onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    )
}
