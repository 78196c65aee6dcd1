/*
 * Compose tests of SettingsScreen. Each starts Zen over the temp folder with its own properties
 * file and a Care whose sign-in the test chooses. One test taps every row and checks the Settings
 * fields, and for one row the saved properties text. The other starts signed in, syncs, dismisses
 * the report and disconnects.
 */
package com.belritra.zenpomodoro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir lateinit var dir: File
    private lateinit var prefs: DesktopPrefs
    /**
     * A getter, so each read builds a new File over the same path.
     */
    private val prefsFile get() = File(dir, "p.properties")

    /** Quiet, but with a sign-in and a mail that can be seen. */
    private class Care(override val auth: GoogleAuth?) : Caretaker by QuietCaretaker {
        var feedback = 0
        // Counts calls so the feedback row can be checked without anything being sent.
        override fun sendFeedback() { feedback++ }
    }

    /**
     * The sign-in is built from the prefs before Zen starts, so a test can seed tokens into them
     * first.
     */
    private fun start(auth: (Prefs) -> GoogleAuth?): Care {
        Lang.isJapanese = true
        prefs = DesktopPrefs(prefsFile)
        val care = Care(auth(prefs))
        Zen(dir, prefs, care).start()
        return care
    }

    /**
     * Scrolls first because rows further down the sheet start off screen.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    @Test
    fun everyRowWritesTheSettings() = runComposeUiTest {
        val care = start { null }
        val s = Zen.instance.settings
        var closed = 0
        setContent { SettingsScreen(onClose = { closed++ }) }

        onNodeWithText("始める前に、身・息・心を調える").tap()
        assertFalse(s.prepares)
        // The file text is read as well as the field, so this proves the change was saved.
        assertTrue("prepares=false" in prefsFile.readText())
        onNodeWithText(Bell.entries.last().title).tap()
        assertEquals(Bell.entries.last(), s.bell)
        onNodeWithText(Ambience.Rain.title).tap()
        assertEquals(Ambience.Rain, s.ambience)
        onNodeWithText("試す").tap()
        onNodeWithText("止める").tap()
        onNodeWithText("試す").assertExists()
        onNodeWithText("大きく").tap()
        assertEquals(1.3f, s.textScale)
        onNodeWithText("円相").tap()
        assertEquals("ring", s.focusVisual)
        onNodeWithText("置いた時刻の少し前に、そっと知らせる").tap()
        assertFalse(s.planNotices)
        onNodeWithText("朝と暮れに、問いかけを届ける").tap()
        assertTrue(s.dayPrompts)
        onAllNodesWithText("＋")[0].tap()
        assertEquals(9, s.morningHour)
        onAllNodesWithText("−")[1].tap()
        // The first ＋ belongs to the morning hour and the second − to the evening hour. One tap
        // each gives 9 and 20.
        assertEquals(20, s.eveningHour)
        onNodeWithText("区切りの終わりに鐘を撞く").tap()
        assertFalse(s.soundEnabled)
        // With sound off the bell choices are no longer shown.
        onNodeWithText(Bell.entries.first().title).assertDoesNotExist()

        // No sign-in on this machine: the sync row says so.
        onNodeWithText("この台では、まだ合わせられません。控えはこの台の中に残ります。").assertExists()
        onNodeWithText("Google ドライブで合わせる").tap()
        // With no sign-in the toggle still ends with syncEnabled false.
        assertFalse(s.syncEnabled)

        onNodeWithText("頼み文を写す").tap()
        onNodeWithText("写しました").assertExists()
        onNodeWithText("ご意見・ご要望を送る…").tap()
        assertEquals(1, care.feedback)
        onNodeWithText("布施する").tap()
        onNodeWithText(Fuse.CLOSING).performClick()
        // Clicking the closing line dismisses the donation view.
        onNodeWithText(Fuse.CLOSING).assertDoesNotExist()
        onNodeWithText(BuildStamp.VERSION, substring = true).assertExists()

        onNodeWithText("今日、払いに入る").tap()
        assertEquals(Zen.SweepStep.Opening, Zen.instance.sweeping)
        // Entering the sweep sets Zen.instance.sweeping to Opening and calls onClose exactly once.
        assertEquals(1, closed)
    }

    @Test
    fun syncRowSyncsReportsAndDisconnects() = runComposeUiTest {
        // A refresh token is seeded before GoogleAuth is built, so the sync row opens in its
        // signed-in state.
        start { p -> p.putString("googleRefreshToken", "r"); GoogleAuth(p) }
        setContent { SettingsScreen(onClose = {}) }

        onNodeWithText("まだ一度も合わせていません。").performScrollTo()
        onNodeWithText("いま合わせる").tap()
        // The report appears only after the sync finishes, so the test waits up to 5 s for its
        // dismiss button.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("わかりました").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("合わせました", substring = true).assertExists()
        onNodeWithText("わかりました").performClick()
        onNodeWithText("わかりました").assertDoesNotExist()

        onNodeWithText("外す").tap()
        onNodeWithText("Google と繋ぐ").assertExists()
        // Disconnecting removes the refresh token from the properties file itself, not only from
        // memory.
        assertFalse("googleRefreshToken" in prefsFile.readText())
    }
}
