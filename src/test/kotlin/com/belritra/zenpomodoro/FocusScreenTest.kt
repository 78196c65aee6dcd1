/*
 * Drives RootScreen through Compose UI tests on a Zen in the temp folder, with the intro already
 * marked as seen. The tests sit a short chore and then finish its task, change the ambience during
 * a sitting, and begin rounds through the dialog and the preparation. After each click they check
 * engine state, settings or the JSON files.
 */
package com.belritra.zenpomodoro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FocusScreenTest {
    @TempDir lateinit var dir: File

    private fun zen(): Zen {
        val z = startZen(dir, QuietCaretaker)
        // The intro is marked as seen so RootScreen opens on the tabs; RootScreenTest shows the
        // intro comes first otherwise.
        z.settings.hasSeenIntro = true
        return z
    }

    @Test
    fun sittingWritesItsRecordAndCompletingEndsTheTask() = runComposeUiTest {
        val z = zen()
        // With prepares off, starting goes straight into the sitting, so the mode can be checked
        // at once.
        z.settings.prepares = false
        val task = assertNotNull(z.tasks.add("原稿を書く"))
        // The task is chosen by setting the engine's title directly; completing later acts on this
        // title.
        z.engine.taskTitle = task.title
        setContent { ZenTheme(dark = false) { RootScreen(z.engine, z.tasks, z.sessions, z.settings) } }

        onNodeWithText("小坐").performClick()
        assertEquals(Mode.Chore, z.engine.mode)
        // 記録に残るのは、まる一秒以上坐ったときだけ。
        Thread.sleep(1100)
        onNodeWithText("次へ").performClick()
        onNodeWithText("おつかれさまでした").assertExists()
        val sessions = File(dir, "sessions.json").readText()
        // Moving on ends the sitting, which writes a focus record carrying the task title to
        // sessions.json.
        assertTrue("原稿を書く" in sessions && "focus" in sessions, sessions)

        onNodeWithText("了とする").performClick()
        assertTrue(z.tasks.all.first { it.id == task.id }.completedAt != null)
        assertTrue("completedAt" in File(dir, "tasks.json").readText())
        // Completing stamps completedAt on disk and clears the engine's title, returning the
        // screen to its opening prompt.
        assertEquals("", z.engine.taskTitle)
        onNodeWithText("何にとりかかりますか").assertExists()
    }

    @Test
    fun ambienceChooserDuringASittingSetsTheAmbience() = runComposeUiTest {
        val z = zen()
        z.settings.prepares = false
        setContent { ZenTheme(dark = false) { RootScreen(z.engine, z.tasks, z.sessions, z.settings) } }

        onNodeWithText("小坐").performClick()
        onNodeWithText("♪ 無音").performScrollTo().performClick()
        onNodeWithText("雨").performScrollTo().performClick()
        assertEquals(Ambience.Rain, z.settings.ambience)
        onNodeWithText("閉じる").performClick()
        // Once the chooser closes, the ambience button's label follows the new setting.
        onNodeWithText("♪ 雨").assertExists()
    }

    @Test
    fun roundsDialogBeginsRoundsAfterThePreparation() = runComposeUiTest {
        val z = zen()
        z.tasks.add("甲")
        z.tasks.add("乙")
        setContent { ZenTheme(dark = false) { RootScreen(z.engine, z.tasks, z.sessions, z.settings) } }

        onNodeWithText("巡香").performScrollTo().performClick()
        onNodeWithText("乙").performClick()
        onNodeWithText("甲").performClick()
        // The tasks were clicked as 乙 then 甲, and that click order, not the order they were added,
        // becomes the round order checked below.
        onNodeWithText("この順で回る").performClick()

        // 正座の最初の一歩が出て、押せばすぐに選んだ順で巡り始める。
        assertEquals(Preparation.Body, z.preparing?.step)
        onNodeWithText("調身").assertExists()
        onNodeWithText("押すと、すぐに始まります").performClick()
        // Clicking during the first step ends the preparation early, and rounds begin with the
        // first chosen task.
        assertEquals(null, z.preparing)
        assertEquals(Mode.Rounds, z.engine.mode)
        assertEquals(listOf("乙", "甲"), z.engine.rounds)
        assertEquals("乙", z.engine.taskTitle)
    }
}
