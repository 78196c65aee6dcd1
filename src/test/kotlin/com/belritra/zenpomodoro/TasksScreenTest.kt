/*
 * Drives the tasks and daily-habit screens through Compose UI tests, against the store of the app
 * started in setUp. It checks each button's effect on that store and, for adding, on tasks.json.
 * addAndUseTheSheet follows one task through the sheet opened by tapping it. The task is given a
 * due date of tomorrow, marked done, reopened, abandoned, and finally placed on today's date.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class TasksScreenTest {
    @TempDir lateinit var dir: File

    @BeforeEach
    fun setUp() {
        startZen(dir, QuietCaretaker)
    }

    @Test
    fun addAndUseTheSheet() = runComposeUiTest {
        val store = Zen.instance.tasks
        // Inside a scrolling column, as RootScreen holds the tab.
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { TasksScreen(store) } }
        // onNode needs exactly one node that accepts text, so the screen must show a single input.
        onNode(hasSetTextAction()).performTextInput("棚を直す")
        onNodeWithText("加える").performClick()
        assertTrue("棚を直す" in File(dir, "tasks.json").readText())
        // single() also checks that adding created exactly one open task.
        val id = store.open.single().id

        onNodeWithText("棚を直す").performClick()
        onNodeWithText("明日").performClick()
        // Tomorrow is computed with Calendar, so the end of a month rolls over into the next.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time
        assertEquals(dayString(tomorrow), dueDay(store.find(id)!!.due!!))
        onNodeWithText("了とする").performClick()
        assertNotNull(store.find(id)!!.completedAt)
        onNodeWithText("戻す").performClick()
        assertTrue(store.find(id)!!.isOpen)
        onNodeWithText("放下").performClick()
        assertNotNull(store.find(id)!!.abandonedAt)

        onNodeWithText("日を選ぶ").performClick()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // The date picker's cell is found by today's day number, which onNodeWithText must match
        // to exactly one node.
        onNodeWithText("$today").performClick()
        // Choosing a date places the task on that day, as placedDays shows.
        assertEquals(listOf(dayString()), Zen.instance.placedDays(id))
    }

    @Test
    fun dailyAddsAHabitAndMarksToday() = runComposeUiTest {
        val store = Zen.instance.tasks
        setContent { DailyScreen(store) }
        onNode(hasSetTextAction()).performTextInput("坐禅")
        onNodeWithText("加える").performClick()
        // single() checks that the habit just added is the only entry in everyDay.
        val habit = store.everyDay.single()
        assertTrue(habit.isDaily)
        // The content description joins the title with today's state, so the toggle is found by
        // both.
        onNodeWithContentDescription("坐禅 ・ 今日はまだ").performClick()
        assertEquals(listOf(dayString(Date())), store.find(habit.id)!!.doneDays)
        // Once today is marked done, the screen shows the done label.
        onNodeWithText("済").assertExists()
    }
}
