package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities

@Composable private fun MainScreen() {
    val z = Zen.instance
    // Unset or unknown zen.screen values fall through to the root screen.
    when (System.getProperty("zen.screen")) {
        "settings" -> SettingsScreen(onClose = {})
        "day" -> DayScreen(
            days = z.days,
            store = z.tasks,
            barsScroll = rememberScrollState(),
            onTake = {},
        )
        "howto" -> HowToScreen(onClose = {})
        "glossary" -> GlossaryScreen(onClose = {})
        else -> RootScreen(z.engine, z.tasks, z.sessions, z.settings)
    }
}

@Composable private fun WindowContent() {
    ZenTheme { Surface(Modifier.fillMaxSize()) { MainScreen() } }
}

@Composable
fun ApplicationScope.MainWindows() {
    // Its result decides below whether closing the window hides it or exits the app.
    val resident = remember { DesktopNotice.install() }
    var shown by remember { mutableStateOf(true) }
    var toldWhere by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // バックグラウンドスレッドからの呼び出しは必ず EDT に戻す。
        DesktopNotice.onOpen = { SwingUtilities.invokeLater { shown = true } }
        DesktopNotice.onQuit = { SwingUtilities.invokeLater { exitApplication() } }
        // Callbacks are cleared before retire so later events cannot reach this disposed state.
        onDispose {
            DesktopNotice.onOpen = null
            DesktopNotice.onQuit = null
            DesktopNotice.retire()
        }
    }

    // 高さは作業領域から求め、480〜900 に収める。取れなければ 900。
    val tall = remember {
        // Any failure, such as a headless environment, yields 0 and so 900.
        val room = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
        }.getOrDefault(0)
        // E.g. room 1040 gives 992, capped to 900; room 500 gives 452, raised to 480.
        val usable = if (room > 0) minOf(900, maxOf(480, room - 40 - 8)) else 900
        usable
    }
    val winState = rememberWindowState(position = WindowPosition(40.dp, 40.dp), size = DpSize(460.dp, tall.dp))
    val icon = painterResource("tray.png")

    Window(
        // 常駐しているなら ✕ は隠すだけ。初めて隠したときだけ居場所を知らせる。
        onCloseRequest = {
            if (resident) {
                shown = false
                // The flag is remembered, so the notice fires once per composition, not on every
                // close.
                if (!toldWhere) {
                    toldWhere = true
                    // The taskbar hint is appended only on Windows.
                    val where = if (onWindows) " " + L("タスクバーの ∧ の中に居ます。") else ""
                    DesktopNotice.tell("一行三昧", L("隅に移りました。時計は止まっていません。") + where)
                }
            } else {
                exitApplication()
            }
        },
        state = winState,
        visible = shown,
        title = "一行三昧",
        // 表題バーとタスクバーに出る絵。トレイ用と同じもの。
        icon = icon,
    ) { WindowContent() }
}
