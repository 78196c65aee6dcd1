/*
 * Shows a dialog holding a month calendar where the user places a task card on days or takes it
 * off, starting at the current month and paging forward. The set of days the card stands on comes
 * from Zen.instance.placedDays and is cached by remember, keyed on task.id and the touched
 * counter. Each tap on a day that is not past calls placeOnDay or unplaceOn and then bumps
 * touched, so the set is read again and the grid redraws. Days are matched and ordered by their
 * dayString keys, and dateOf builds a noon Date for each cell.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A month grid for placing [task] on days. Tapping a day places the card there, tapping it again
 * takes it off; past days cannot be changed.
 */
@Composable
fun PlaceCalendarDialog(task: ZenTask, onClose: () -> Unit) {
    val z = LocalZen.current
    var offset by remember { mutableIntStateOf(0) }      // months from this one
    var touched by remember { mutableIntStateOf(0) }     // bump so days re-read after a change

    // Days this card already stands on, read again whenever a day is toggled.
    val placed = remember(touched, task.id) { Zen.instance.placedDays(task.id).toSet() }
    val today = dayString()
    // Setting day 1 before adding offset months makes cal the first day of the shown month, so
    // DAY_OF_WEEK below is the weekday of the 1st; for example, offset 1 in March gives April 1.
    val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, offset) }
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH)   // 0-based, as Calendar has it
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so lead is 0 to 6 blank cells ahead of
    // day 1, matching the Sunday-first header; a month starting on a Wednesday (4) gets 3 blanks.
    val lead = cal.get(Calendar.DAY_OF_WEEK) - 1
    // The number of days in the shown month, from 28 to 31.
    val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Text(L("閉じる"), modifier = Modifier.clickableNoRipple(onClose).padding(12.dp),
                color = z.moss, fontSize = zenPt(13f))
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("どの日に置く"), color = z.ink, fontSize = zenPt(14f))
                Spacer(Modifier.weight(1f))
                // placed.size counts every day the card stands on, in any month, not only the
                // month shown.
                if (placed.isNotEmpty()) {
                    Text(L("{0}日に置いています", placed.size),
                        color = z.inkFaint, fontSize = zenPt(10f))
                }
            }
        },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow stops at offset 0, so the current month is the earliest page,
                    // and it is greyed there.
                    Text("‹", modifier = Modifier.clickableNoRipple { if (offset > 0) offset -= 1 }
                        .padding(horizontal = 14.dp, vertical = 2.dp),
                        color = if (offset > 0) z.inkSoft else z.inkGhost, fontSize = zenPt(20f))
                    Text(
                        // Japanese writes the year first; English spells out the month name.
                        if (Lang.isJapanese) "${year}年${month + 1}月"
                        else SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(dateOf(year, month, 1)),
                        modifier = Modifier.weight(1f), color = z.ink, fontSize = zenPt(14f),
                        textAlign = TextAlign.Center,
                    )
                    // Forward paging has no upper limit.
                    Text("›", modifier = Modifier.clickableNoRipple { offset += 1 }
                        .padding(horizontal = 14.dp, vertical = 2.dp),
                        color = z.inkSoft, fontSize = zenPt(20f))
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    (if (Lang.isJapanese) listOf("日", "月", "火", "水", "木", "金", "土")
                    else listOf("S", "M", "T", "W", "T", "F", "S")).forEach {
                        Text(it, modifier = Modifier.weight(1f), color = z.inkFaint,
                            fontSize = zenPt(10f), textAlign = TextAlign.Center)
                    }
                }
                // For example, 3 blanks followed by 30 days make 33 cells, which chunked splits
                // into 5 rows with 5 cells in the last.
                val cells: List<Int> = List(lead) { 0 } + (1..days).toList() // 0 = blank
                for (row in cells.chunked(7)) {
                    Row {
                        for (i in 0 until 7) {
                            // getOrNull pads a short last row with blanks, so every row keeps
                            // seven equal-weight cells lined up under the weekday header.
                            val d = row.getOrNull(i) ?: 0
                            Box(modifier = Modifier.weight(1f).height(40.dp), contentAlignment = Alignment.Center) {
                                if (d > 0) {
                                    val date = dateOf(year, month, d)
                                    // The key is the form used to look up placed and to compare
                                    // with today.
                                    val key = dayString(date)
                                    val isPlaced = key in placed
                                    // Keys are compared as strings, so this check follows the
                                    // order of dayString's text; today itself is not past and can
                                    // still be toggled.
                                    val isPast = key < today
                                    Box(
                                        modifier = Modifier
                                            .size(34.dp)
                                            .clip(CircleShape)
                                            .background(if (isPlaced) z.vermilion else z.paperRaised)
                                            .border(1.dp, if (key == today && !isPlaced) z.vermilion
                                                else z.paperRaised, CircleShape)
                                            .semantics {
                                                // The spoken label gives the month and day and adds
                                                // a placed note when the card stands there.
                                                contentDescription =
                                                    monthDay(month + 1, d) + // 1-based for the spoken month
                                                        if (isPlaced) L(" ・ 置いています") else ""
                                            }
                                            .clickableNoRipple {
                                                // Taps on past days do nothing, so they keep
                                                // whatever placement they already have.
                                                if (!isPast) {
                                                    if (isPlaced) Zen.instance.unplaceOn(task.id, date)
                                                    else Zen.instance.placeOnDay(task, date)
                                                    // Bumping touched changes the remember key above,
                                                    // which makes placed be read again so the fill and
                                                    // the count reflect the change.
                                                    touched += 1
                                                }
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Text is paper on a placed fill, ghost grey on past days,
                                        // and ink on all other days.
                                        Text(
                                            "$d",
                                            color = when { isPlaced -> z.paper; isPast -> z.inkGhost; else -> z.ink },
                                            fontSize = zenPt(13f),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The footnote says times are set on the day page; this dialog sets only the day.
                Text(L("押すと置き、もう一度押すと外します。時刻は一日の頁で。"),
                    color = z.inkFaint, fontSize = zenPt(10f))
            }
        },
        containerColor = z.paperRaised,
    )
}

/** Noon on that calendar day. */
private fun dateOf(year: Int, month: Int, day: Int): Date =
    Calendar.getInstance().apply { clear(); set(year, month, day, 12, 0) }.time
