/*
 * UI tests for DayScreen on a Zen started in the temp folder. They type into fields and click hour
 * bands and buttons, then read days.json and sessions.json through fresh stores to check what
 * reached disk. One test covers the day's intention, placing a task in an hour band and starting
 * from a placed plan. The other writes, edits and deletes a manual deed.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.util.Calendar
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DayScreenTest {
    @TempDir lateinit var dir: File

    @BeforeEach
    fun setUp() {
        startZen(dir, QuietCaretaker)
    }

    @Test
    fun morningLineAndAPlanPlacedInTheLastHour() = runComposeUiTest {
        val z = Zen.instance
        z.tasks.add("棚を直す")
        var taken: String? = null
        // The trailing lambda receives the title chosen when starting from a plan. Capturing it in
        // taken lets the last step check that the placed plan's title is handed back.
        setContent { DayScreen(z.days, z.tasks, rememberScrollState()) { taken = it } }

        onNodeWithContentDescription("今日、大切にすること。").performTextInput("急がない")
        onNodeWithContentDescription("今日、大切にすること。").performImeAction()
        // A fresh DayNoteStore reads days.json, so this proves the intention was written to disk
        // after the IME action, not just held by the screen.
        assertEquals("急がない", DayNoteStore(File(dir, "days.json")).note().intention)

        // 23時の枠はいつでもこれから：押すと作務を置く。
        onNodeWithContentDescription("23時の帯").performScrollTo().performClick()
        onNodeWithText("棚を直す").performClick()
        val plan = DayNoteStore(File(dir, "days.json")).note().plans.single()
        assertEquals("棚を直す", plan.title)
        // 23 * 60 = 1380 minutes. The plan must be timed and start no earlier than that, which
        // places it in the band that was clicked.
        assert(plan.timed && plan.startMinutes >= 23 * 60)

        // 置いた予定を押すと「これで始める」。
        onNodeWithText("棚を直す").performScrollTo().performClick()
        onNodeWithText("これで始める").performClick()
        assertEquals("棚を直す", taken)
    }

    @Test
    fun aDeedIsWrittenEditedAndDeleted() = runComposeUiTest {
        // 0時の枠が終わっていないと、押しても作務を置く側になる。
        assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 1)
        val z = Zen.instance
        setContent { DayScreen(z.days, z.tasks, rememberScrollState()) }
        // Reads sessions.json afresh on every call. single() also fails if editing or deleting
        // ever adds a second record.
        fun stored() = SessionStore(File(dir, "sessions.json")).all.single()

        onNodeWithContentDescription("0時の帯").performScrollTo().performClick()
        onNodeWithContentDescription("何をしたか").performTextInput("朝の散歩")
        onNodeWithText("書き足す").performClick()
        assertEquals("朝の散歩", stored().title)
        assertEquals(true, stored().manual)

        onNodeWithText("朝の散歩").performScrollTo().performClick()
        onNodeWithContentDescription("何をしたか").performTextReplacement("夜の散歩")
        onAllNodesWithText("›")[1].performClick()   // 長さを5分のばす
        onNodeWithText("直す").performClick()
        val edited = stored()
        assertEquals("夜の散歩", edited.title)
        // One five-minute step gives 35 minutes, so the deed written with no length chosen was 30
        // minutes long.
        assertEquals(35L * 60_000, parseISO(edited.end)!!.time - parseISO(edited.start)!!.time)

        onNodeWithText("夜の散歩").performScrollTo().performClick()
        onNodeWithText("消す").performClick()
        // Deleting keeps the record and sets deletedAt, which is why single() still finds it.
        assertNotNull(stored().deletedAt)
    }
}
