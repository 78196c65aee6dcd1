/*
 * Builds the session history view: a full-screen page with a header and a scrolling list of stored
 * sessions grouped by day, each row offering deletion through a confirmation dialog and, when set
 * up, export to a calendar. HistoryScreen reads SessionStore.records, sorts and groups them, and
 * formats times and lengths with three private helpers that parse the stored UTC timestamp
 * strings. Deletion and export go through the shared Zen.instance, and the dialog is driven by one
 * remembered state value that a row click sets and every dialog action clears.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full page wrapper: draws ZenBackground first so the content column is laid over it, and invokes
 * onClose from the header label without otherwise changing any state.
 */
@Composable
fun HistoryPage(sessions: SessionStore, onClose: () -> Unit) {
    val zen = LocalZen.current
    ZenBackground()
    // Header with the title and the close label, then the scrollable history.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 12.dp),
    ) {
        // The title is centered across the full width while the close label is pinned to the end
        // edge, so the title stays centered whatever the label's width.
        Box(Modifier.fillMaxWidth()) {
            Text(L("記録"), Modifier.align(Alignment.Center), color = zen.ink, fontSize = zenPt(16f))
            Text(
                L("閉じる"), Modifier.align(Alignment.CenterEnd).clickableNoRipple(onClose).padding(8.dp),
                color = zen.inkFaint, fontSize = zenPt(13f),
            )
        }
        Spacer(Modifier.height(18.dp))
        Column(Modifier.verticalScroll(rememberScrollState())) {
            HistoryScreen(sessions)
        }
    }
}

@Composable
fun HistoryScreen(sessions: SessionStore) {
    val zen = LocalZen.current
    // 消す対象は確認をはさんで選ぶ。
    var asking by remember { mutableStateOf<StoredSession?>(null) }
    asking?.let { target ->
        AlertDialog(
            onDismissRequest = { asking = null },
            confirmButton = {
                Text(
                    L("消す"),
                    Modifier.clickableNoRipple {
                        // Removing the record and clearing asking in the same handler both deletes
                        // it and closes the dialog, since the dialog only exists while asking is
                        // non-null.
                        Zen.instance.removeDeed(target.id); asking = null
                    }.padding(12.dp),
                    color = zen.vermilion,
                )
            },
            dismissButton = {
                Text(
                    L("やめる"),
                    Modifier.clickableNoRipple { asking = null }.padding(12.dp), color = zen.inkSoft
                )
            },
            title = { Text(L("これを消しますか")) },
            text = {
                Text(
                    L("「{0}」", target.title) + " " + clockOf(target.start),
                )
            },
            containerColor = zen.paperRaised,
        )
    }
    Column(Modifier.fillMaxWidth()) {
        val all = sessions.records
        if (all.isEmpty()) {
            Text(L("まだ記録はありません"), color = zen.inkSoft, fontSize = zenPt(14f))
            Spacer(Modifier.height(4.dp))
            Text(L("ひと区切り終えると、ここに積まれていきます。"), color = zen.inkSoft, fontSize = zenPt(11f))
        } else {
            // Sorts on the start string itself, so newest-first order holds only while every start
            // uses the same fixed-width timestamp format; at most 120 records are shown.
            val recent = all.sortedByDescending { it.start }.take(120)
            val byDay =
                recent.groupBy { localDay(it.start) } // LinkedHashMapで、降順の順序を保つ
            for ((d, items) in byDay) {
                // The day header counts and totals only focus-phase sessions. Seconds are summed
                // before dividing, so 1500 s plus 1490 s gives 2990 / 60 = 49 minutes, which can
                // differ from adding the per-row minutes (25 + 24).
                val df = items.filter { it.phase == "focus" }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        dayHeading(d),
                        color = zen.inkSoft,
                        fontSize = zenPt(12f),
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        L(
                            "{0}回 ・ {1}分",
                            df.size,
                            df.sumOf { span(it) } / 60
                        ), color = zen.inkSoft, fontSize = zenPt(11f)
                    )
                }
                Spacer(Modifier.height(6.dp))
                for (s in items) {
                    val isFocus = s.phase == "focus"
                    Row(
                        Modifier.fillMaxWidth()
                            .combinedClickableNoRipple { asking = s }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Focus sessions get a ring marker in the planned color, every other phase
                        // a dot in moss.
                        Text(
                            if (isFocus) "○" else "·",
                            color = if (isFocus) zen.planned else zen.moss, fontSize = zenPt(13f),
                            modifier = Modifier.width(22.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            Text(
                                s.title,
                                color = if (s.completed) zen.ink else zen.inkSoft,
                                fontSize = zenPt(13f),
                                maxLines = 1
                            )
                            Text(
                                clockOf(s.start) + " – " + clockOf(s.end) + (if (s.completed) "" else L(
                                    "（手を離した）"
                                )),
                                color = zen.inkFaint, fontSize = zenPt(11f),
                            )
                        }
                        // An already-exported session shows a static marker; otherwise the export
                        // action appears only when the settings hold a calendarID other than 0L,
                        // and neither appears if that id is 0L.
                        if (s.calendarEventID != null) {
                            Text(
                                L("暦"),
                                color = zen.inkSoft,
                                fontSize = zenPt(10f),
                                modifier = Modifier.padding(horizontal = 6.dp)
                            )
                        } else if (Zen.instance.settings.calendarID != 0L) {
                            Text(
                                L("カレンダーへ"),
                                Modifier.clickableNoRipple { Zen.instance.exportToCalendar(s) }
                                    .padding(horizontal = 6.dp),
                                color = zen.moss, fontSize = zenPt(10f),
                            )
                        }
                        // Per-row length uses integer division, so 1499 seconds shows as 24
                        // minutes.
                        Text(
                            L("{0}分", span(s) / 60),
                            color = zen.inkSoft,
                            fontSize = zenPt(11f)
                        )
                    }
                    Box(
                        Modifier.fillMaxWidth()
                            .height(1.dp)
                            .background(zen.hairline.copy(alpha = 0.5f))
                    )
                }
            }
        }
    }
}

/**
 * Expects a three-part dash-separated day string; anything else is returned unchanged.
 */
private fun dayHeading(day: String): String {
    val parts = day.split("-")
    if (parts.size != 3) return day
    // The Japanese branch trims leading zeros from month and day, so a month part of 03 becomes 3.
    if (Lang.isJapanese) {
        return "${parts[0]}年${parts[1].trimStart('0')}月${
            parts[2].trimStart('0')
        }日"
    }
    // Other languages parse the day and reformat it as an abbreviated month name in the US locale;
    // any parse failure falls back to the raw string.
    return runCatching {
        java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.US).format(
            java.text.SimpleDateFormat(
                "yyyy-MM-dd",
                java.util.Locale.US
            ).parse(day)!!
        )
    }.getOrElse { day }
}

/**
 * Returns the session length in whole seconds by parsing both timestamps as UTC; for example, a
 * 10:00:00.000Z start and a 10:25:00.000Z end give 1500. Any parse failure yields 0, so a
 * malformed record adds nothing to the totals.
 */
private fun span(s: StoredSession): Long = runCatching {
    val f = java.text.SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        java.util.Locale.US
    ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    (f.parse(s.end)!!.time - f.parse(s.start)!!.time) / 1000
}.getOrDefault(0L)

/**
 * Returns the start or end time as HH:mm, or --:-- if parsing throws.
 */
private fun clockOf(iso: String): String = runCatching {
    val f = java.text.SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        java.util.Locale.US
    ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    // This output formatter has no time zone set, so it uses the device default, and the stored
    // UTC instant is shown as local clock time.
    java.text.SimpleDateFormat(
        "HH:mm",
        java.util.Locale.JAPAN
    ).format(f.parse(iso) ?: java.util.Date())
}.getOrDefault("--:--")

@Composable private fun DeleteNoticeText() {
    Text(L("この記録を消しますか"))
}
