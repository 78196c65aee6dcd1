/*
 * Starts the desktop app. main builds and starts Zen with the data folder, a properties file in it
 * and a DesktopCare, then checks system properties for check modes that log and then return or
 * exit; otherwise it opens the window. MainWindows installs the tray notice once, connects its
 * open and quit callbacks to the window state, and hides the window on close while resident.
 */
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
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

fun main() {
    Http.prepare()
    // The later steps read Zen.instance, so this start must come before them.
    Zen(
        DesktopPaths.dataDir,
        DesktopPrefs(File(DesktopPaths.dataDir, "zenpomodoro.properties")),
        DesktopCare(),
    ).start()
    // -Dzen.check=sync で同期の用意ができているかだけを見て終える。
    if (System.getProperty("zen.check") == "sync") {
        val care = Zen.instance.care
        // Logs only whether a client id is present, never its value.
        zenLog("鍵: ${if (GoogleClient.id.isBlank()) "無し" else "有り"}")
        zenLog("繋ぎ: ${if (care.auth == null) "作れず" else "作れた"}")
        zenLog("繋がっている: ${care.canSync}")
        return
    }
    // -Dzen.play=bell で鐘を一度だけ鳴らす。
    if (System.getProperty("zen.play") == "bell") {
        // Opens mono output at SAMPLE_RATE; a null result means no output could be opened, and the
        // bell is skipped.
        val out = openAudio(SAMPLE_RATE, 1, 1f)
        if (out == null) zenLog("音の口が開きません")
        else {
            out.write(Chime.render(Bell.Bonsho, false))
            out.close()
            zenLog("鐘を撞きました")
        }
        return
    }
    // -Dzen.tell で知らせと予約の動きを確かめて終える。
    // prompt=朝夕の知らせ / plan=予定の知らせ / それ以外=すぐに一通出す。
    System.getProperty("zen.tell")?.let { how ->
        if (!DesktopNotice.install()) {
            zenLog("隅に構えられません")
            // Without the tray notice none of these checks can run, so the process exits with
            // status 1.
            exitProcess(1)
        }
        if (how == "prompt") {
            val settings = Zen.instance.settings
            // The returned time is formatted with a Locale.JAPAN month-day and hour:minute
            // pattern; a null result is logged as "null".
            val at = DesktopSchedule.applyPrompts(settings.morningHour, settings.eveningHour, true)
            val stamp = at?.let {
                SimpleDateFormat("M月d日 H:mm", Locale.JAPAN).format(it)
            }
            zenLog("朝 ${settings.morningHour}時 / 暮 ${settings.eveningHour}時 → 次は $stamp")
            zenLog("切ってあるとき: ${DesktopSchedule.applyPrompts(settings.morningHour, settings.eveningHour, false)}")
        } else if (how == "plan") {
            // 6分先に時刻つきの予定を置いて預け、しばらく待ってから出した知らせの数を読む。
            val ahead = 6
            val c = Calendar.getInstance()
            // Minutes since midnight: at 14:30 from is 870, so the plan starts at 876.
            val from = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]
            val plan = DayPlan(title = "確かめ", startMinutes = from + ahead, minutes = 25, timed = true)
            val now = Date()
            // The untimed plan goes in with the same flags as the final call, so those two logs
            // differ only in whether the plan is timed.
            val untimed = DayPlan(title = "確かめ", startMinutes = 0, minutes = 25, timed = false)
            zenLog("座っているあいだ: " + DesktopSchedule.applyPlans(listOf(plan), now, true, true))
            zenLog("切ってあるとき: " + DesktopSchedule.applyPlans(listOf(plan), now, false, false))
            zenLog("時刻を決めていないもの: " + DesktopSchedule.applyPlans(listOf(untimed), now, false, true))
            val waiting = DesktopSchedule.applyPlans(listOf(plan), now, false, true)
            zenLog("預けた: $waiting")
            // Waits (ahead − PlanNotice.LEAD) minutes plus 30 seconds before reading the count of
            // notices sent.
            Thread.sleep(((ahead - PlanNotice.LEAD) * 60 + 30) * 1000L)
            zenLog("出した: ${DesktopNotice.told}")
        } else {
            DesktopNotice.tell("一行三昧", "知らせの確かめ")
            Thread.sleep(6000L)
            zenLog("出した: ${DesktopNotice.told}")
        }
        // Scheduling stops before the notice is retired, and exitProcess ends the process because
        // no window was opened.
        DesktopSchedule.stop()
        DesktopNotice.retire()
        exitProcess(0)
    }
    // -Dzen.begin=<型の名> が来たら、その型で始める
    System.getProperty("zen.begin")
        ?.let { name -> Mode.entries.firstOrNull { it.name.equals(name, true) } }
        ?.let { Zen.instance.begin(it) }
    // This line is reached only when no check mode returned. A zen.begin name is matched against
    // Mode names ignoring case, and an unknown name is skipped.
    application { MainWindows() }
}

@Composable private fun MainScreen() {
    val z = Zen.instance
    // zen.screen shows one screen on its own with no-op callbacks; an unset or unknown value gives
    // the root screen.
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
    // remember makes install run once for this composition, and its result decides whether closing
    // hides the window or exits.
    val resident = remember { DesktopNotice.install() }
    var shown by remember { mutableStateOf(true) }
    var toldWhere by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // バックグラウンドスレッドからの呼び出しは必ず EDT に戻す。
        DesktopNotice.onOpen = { SwingUtilities.invokeLater { shown = true } }
        DesktopNotice.onQuit = { SwingUtilities.invokeLater { exitApplication() } }
        onDispose {
            DesktopNotice.onOpen = null
            DesktopNotice.onQuit = null
            // When the windows leave composition, the callbacks are unhooked and then the notice
            // is retired.
            DesktopNotice.retire()
        }
    }

    // 高さは作業領域から求め、480〜900 に収める。取れなければ 900。
    val tall = remember {
        val room = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
        }.getOrDefault(0)
        // Leaves 48 units below the work area: 1040 gives 992, capped at 900; 500 gives 452,
        // raised to 480; an unreadable height of 0 gives 900.
        if (room > 0) minOf(900, maxOf(480, room - 40 - 8)) else 900
    }
    val winState = rememberWindowState(position = WindowPosition(40.dp, 40.dp), size = DpSize(460.dp, tall.dp))
    val icon = painterResource("tray.png")

    Window(
        // 常駐しているなら ✕ は隠すだけ。初めて隠したときだけ居場所を知らせる。
        onCloseRequest = {
            if (resident) {
                shown = false
                // toldWhere is remembered state, so the notice saying where the app went is sent
                // only on the first hide.
                if (!toldWhere) {
                    toldWhere = true
                    // The extra hint is added only when onWindows is true.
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
