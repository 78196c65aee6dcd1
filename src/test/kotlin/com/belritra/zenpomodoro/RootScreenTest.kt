/*
 * A single Compose test of RootScreen on a fresh Zen. The first launch shows only the intro,
 * skipping it sets hasSeenIntro, and then a tab and the three bottom knobs are checked by their
 * visible text.
 */
package com.belritra.zenpomodoro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RootScreenTest {
    @TempDir lateinit var dir: File

    @Test
    fun introGivesWayToTabsAndKnobsOpenTheirSheets() = runComposeUiTest {
        val z = startZen(dir, QuietCaretaker)
        setContent { ZenTheme(dark = false) { RootScreen(z.engine, z.tasks, z.sessions, z.settings) } }

        // 初回はオープニングだけ。読み飛ばすと二度と出ない。
        onNodeWithText("読み飛ばす").performClick()
        assertTrue(z.settings.hasSeenIntro)

        // 面を替えると、その面の一行が出る。
        onNodeWithText("作務").performClick()
        onNodeWithText("さむ ・ 日々の手仕事。なすべきこと").assertExists()

        // 下端の三つの入口が、それぞれのシートを開き、閉じれば面へ戻る。
        for ((knob, title) in listOf("設定" to "設定", "使い方" to "使い方", "記録" to "記録")) {
            // Each knob is found by its content description and its sheet by its title. After
            // closing, the tab's line must be back, which shows the sheet did not change the tab.
            onNodeWithContentDescription(knob).performClick()
            onNodeWithText(title).assertExists()
            onNodeWithText("閉じる").performClick()
            onNodeWithText("さむ ・ 日々の手仕事。なすべきこと").assertExists()
        }
    }
}
