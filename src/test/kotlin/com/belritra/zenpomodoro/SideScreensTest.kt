/*
 * Drives the intro, history, sweep, how-to and glossary screens through Compose UI tests. It
 * checks both the in-memory state each screen changes and what reaches the files in the temporary
 * folder. setUp starts a fresh app before every test, so Zen.instance hands out stores bound to
 * that folder. Each test then renders one screen, clicks nodes found by their visible text, and
 * reads the result back from the store and from disk.
 */
package com.belritra.zenpomodoro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SideScreensTest {
    /**
     * JUnit gives each test its own empty folder, so files written by one test never reach
     * another.
     */
    @TempDir lateinit var dir: File

    @BeforeEach
    fun setUp() {
        // This runs before every test, so the Zen.instance read inside each test points at stores
        // for that test's folder.
        startZen(dir, QuietCaretaker)
    }

    @Test
    fun introBeginsOnTheLastPage() = runComposeUiTest {
        val settings = Zen.instance.settings
        // The finish label is clicked only after two page turns, so it must be reachable on the
        // third page. The onFinish lambda sets the very setting that the assertions read back.
        setContent { IntroScreen(onFinish = { settings.hasSeenIntro = true }) }
        onNodeWithText("次へ").performClick()
        onNodeWithText("次へ").performClick()
        onNodeWithText("はじめる").performClick()
        assertTrue(settings.hasSeenIntro)
        // This passes only if assigning hasSeenIntro has already written it to
        // zenpomodoro.properties.
        assertTrue("hasSeenIntro=true" in File(dir, "zenpomodoro.properties").readText())
    }

    @Test
    fun historyDeletesAfterConfirming() = runComposeUiTest {
        val sessions = Zen.instance.sessions
        val now = System.currentTimeMillis()
        // A completed focus session of 1,500,000 ms (25 minutes) that ends now.
        sessions.append(SessionRecord(Phase.Focus, "写経", now - 1_500_000, now, true))
        setContent { HistoryPage(sessions, onClose = {}) }
        // A row asks on a long press.
        onNodeWithText("写経").performTouchInput { longClick() }
        // Nothing is removed on the long press itself; the question must appear first.
        onNodeWithText("これを消しますか").assertExists()
        onNodeWithText("消す").performClick()
        assertTrue(sessions.records.isEmpty())
        // A fresh SessionStore read from sessions.json shows that the deletion reached the file,
        // not only memory.
        assertTrue(SessionStore(File(dir, "sessions.json")).records.isEmpty())
        // With no records left, the page shows its empty-state text.
        onNodeWithText("まだ記録はありません").assertExists()
    }

    @Test
    fun sweepStepsEndWithTheGuide() = runComposeUiTest {
        val app = Zen.instance
        // This is set before rendering, so RootScreen receives settings with the intro already
        // marked as seen.
        app.settings.hasSeenIntro = true
        setContent { ZenTheme(dark = false) { RootScreen(app.engine, app.tasks, app.sessions, app.settings) } }
        // 設定の四九日から払いに入ると、シートが閉じて作務の面が整理の画面になる。
        onNodeWithContentDescription("設定").performClick()
        onNodeWithText("今日、払いに入る").performScrollTo().performClick()
        onNodeWithText("はじめる").performClick()
        onNodeWithText("次へ").performClick()
        onNodeWithText("身のまわりを整える").assertExists()
        onNodeWithText("次へ").performClick()
        onNodeWithText("標へ").performClick()
        // onNode fails unless exactly one node accepts text input, so this step must show a single
        // field.
        onNode(hasSetTextAction()).performTextInput("ひとつずつ")
        onNodeWithText("これでよい").performClick()
        // Confirming the guide clears the sweeping state, keeps the text on the app, and saves it
        // to days.json.
        assertNull(app.sweeping)
        assertEquals("ひとつずつ", app.guide)
        assertTrue("ひとつずつ" in File(dir, "days.json").readText())
    }

    @Test
    fun howToOpensSettingsAndGlossaryOpensARow() = runComposeUiTest {
        var opened = 0
        var closed = 0
        // glossary is Compose state, so flipping it recomposes setContent from the how-to screen
        // to the glossary screen within the same test.
        var glossary by mutableStateOf(false)
        setContent {
            if (glossary) GlossaryScreen(onClose = { closed++ })
            else HowToScreen(onClose = { closed++ }, onOpenSettings = { opened++ })
        }
        // The link is scrolled into view before the click because it may lie below the visible
        // area.
        onNodeWithText(HowTo.CALENDAR_LINK).performScrollTo().performClick()
        assertEquals(1, opened)
        glossary = true
        // A glossary row starts collapsed: its detail text is absent until its meaning text is
        // clicked.
        onNodeWithText(Glossary.entries.first().detail).assertDoesNotExist()
        onNodeWithText(Glossary.entries.first().meaning).performClick()
        onNodeWithText(Glossary.entries.first().detail).assertExists()
        onNodeWithText("閉じる").performClick()
        // Both screens share the closed counter, but only the glossary's close button is clicked,
        // so exactly one call is expected.
        assertEquals(1, closed)
    }
}
