/*
 * Picks one of three "hearts" for each calendar day and shows it. The `Isshin` entries keep
 * Japanese source text and localize it on each read. `Isshin.of` turns a date into an entry by its
 * local epoch day modulo 3, so consecutive days cycle through the entries in declaration order.
 * `TodaySanshinLine` shows a one-line summary and keeps a remembered flag that opens
 * `SanshinDialog`; the dialog's `onClose` clears that flag. `IsshinLine` is a larger, centered
 * display of the same three fields.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Calendar
import java.util.Date

/**
 * 一心 — the three hearts of practice, which turn by the day in rotation.
 */
enum class Isshin(
    private val phraseJa: String,
    private val readingJa: String,
    private val glossJa: String
) {
    /**
     * Declaration order matters: `of` indexes `entries` by the day's remainder, so reordering
     * these changes which heart falls on which day.
     */
    Kishin("喜心", "きしん", "この一事に取りかかれる縁を、喜ぶ"),
    Roshin("老心", "ろうしん", "細部にまで、わが子のように手をかける"),
    Daishin("大心", "だいしん", "出来不出来に揺れず、ただ淡々と");

    val phrase: String get() = L(phraseJa)

    /** The kana under [phrase] in Japanese; in other languages, the phrase itself. */
    val reading: String get() = if (Lang.isJapanese) readingJa else phraseJa
    val gloss: String get() = L(glossJa)

    companion object {
        /** Today's heart — derived from the epoch day of the local date.
         *  Floored modulo keeps it stable for dates before the epoch too. */
        fun of(day: Date = Date()): Isshin {
            // `Calendar.getInstance()` uses the default time zone, so the date, and with it the
            // day boundary, follows the device's zone. `Calendar.MONTH` is zero-based, hence the
            // +1 for `LocalDate.of`.
            val cal = Calendar.getInstance().apply { time = day }
            val epochDay = LocalDate.of(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
            ).toEpochDay()
            // Epoch day 0 gives 0 (Kishin) and epoch day 1 gives 1 (Roshin). Epoch day -1 gives
            // `floorMod` 2 (Daishin), where `%` would give -1 and index out of range.
            return entries[Math.floorMod(epochDay, 3L).toInt()]
        }
    }
}

/**
 * 今日の三心を1行で出す。タップすると詳しい説明のダイアログを開く。
 */
@Composable
fun TodaySanshinLine(isshin: Isshin) {
    val zen = LocalZen.current
    // Survives recomposition but not removal of this composable; only the dialog's `onClose` sets
    // it back to false.
    var showsNote by remember { mutableStateOf(false) }
    // The phrase and gloss are passed as the two arguments filling the `{0}` and `{1}`
    // placeholders of the localized template; `maxLines` caps the line at two.
    Text(
        text = L("今日の三心：{0} ・ {1}", isshin.phrase, isshin.gloss),
        modifier = Modifier.clickableNoRipple { showsNote = true },
        color = zen.inkFaint,
        fontSize = zenPt(11f),
        maxLines = 2
    )
    if (showsNote) {
        SanshinDialog(isshin) { showsNote = false }
    }
}

@Composable
fun SanshinDialog(isshin: Isshin, onClose: () -> Unit) {
    val zen = LocalZen.current
    // The lookup matches this exact word string. If no glossary entry matches, entry is null and
    // the detail paragraph below is left out.
    val entry = Glossary.entries.firstOrNull { it.word == "喜心・老心・大心" }
    // Tapping outside the dialog, "close" and the glossary button all end in `onClose`, which
    // hides the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Text(
                text = L("言葉のしおりを開く"),
                modifier = Modifier.clickableNoRipple {
                    // Closes this dialog first, then asks the app instance to open the glossary.
                    onClose()
                    Zen.instance.openGlossary()
                }.padding(12.dp),
                color = zen.moss,
                fontSize = zenPt(12f)
            )
        },
        dismissButton = {
            Text(text = L("閉じる"), modifier = Modifier.clickableNoRipple(onClose).padding(12.dp), color = zen.inkSoft, fontSize = zenPt(13f))
        },
        title = {
            Text(text = L("その日の三心"), color = zen.inkFaint, fontSize = zenPt(12f))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                // Bottom alignment sets the smaller reading against the bottom of the larger
                // phrase.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(text = isshin.phrase, color = zen.ink, fontSize = zenPt(18f), letterSpacing = zenTracking(3f))
                    Text(text = isshin.reading, color = zen.inkFaint, fontSize = zenPt(10f))
                }
                Spacer(Modifier.height(4.dp))
                Text(text = isshin.gloss, color = zen.inkSoft, fontSize = zenPt(13f))
                // The detail paragraph appears only when the glossary lookup above found a
                // matching word.
                if (entry != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = entry.detail,
                        color = zen.inkSoft,
                        fontSize = zenPt(11f),
                        lineHeight = 18.sp
                    )
                }
            }
        },
        containerColor = zen.paperRaised
    )
}

/** 言葉・読み・意味を中央揃えで並べる */
@Composable
fun IsshinLine(isshin: Isshin) {
    val zen = LocalZen.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Same phrase-then-reading arrangement as the dialog, at larger sizes and with wider
        // letter spacing.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                text = isshin.phrase,
                color = zen.ink,
                fontSize = zenPt(22f),
                letterSpacing = zenTracking(6f)
            )
            Text(text = isshin.reading, color = zen.inkFaint, fontSize = zenPt(12f))
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = isshin.gloss, color = zen.inkSoft, fontSize = zenPt(14f))
    }
}
