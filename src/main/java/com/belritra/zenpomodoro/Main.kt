package com.belritra.zenpomodoro

import androidx.compose.ui.window.application

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.system.exitProcess

fun main() {
    Http.prepare()
    // Runs before every -D branch, so each branch reads Zen.instance after start().
    Zen(
        DesktopPaths.dataDir,
        DesktopPrefs(File(DesktopPaths.dataDir, "zenpomodoro.properties")),
        DesktopCare(),
    ).start()
    // -Dzen.check=sync で同期の用意ができているかだけを見て終える。
    if (System.getProperty("zen.check") == "sync") {
        val care = Zen.instance.care
        // The log only says whether the key or connection exists, never the value.
        zenLog("鍵: ${if (GoogleClient.id.isBlank()) "無し" else "有り"}")
        zenLog("繋ぎ: ${if (care.auth == null) "作れず" else "作れた"}")
        zenLog("繋がっている: ${care.canSync}")
        return
    }
    // -Dzen.play=bell で鐘を一度だけ鳴らす。
    if (System.getProperty("zen.play") == "bell") {
        val out = openAudio(44100, 1, 1f)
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
            exitProcess(1)
        }
        if (how == "prompt") {
            val settings = Zen.instance.settings
            val at = DesktopSchedule.applyPrompts(settings.morningHour, settings.eveningHour, true)
            val stamp = at?.let {
                // The result may be null, in which case the log shows null.
                SimpleDateFormat("M月d日 H:mm", Locale.JAPAN).format(it)
            }
            zenLog("朝 ${settings.morningHour}時 / 暮 ${settings.eveningHour}時 → 次は $stamp")
            zenLog("切ってあるとき: ${DesktopSchedule.applyPrompts(settings.morningHour, settings.eveningHour, false)}")
        } else if (how == "plan") {
            // 6分先に時刻つきの予定を置いて預け、しばらく待ってから出した知らせの数を読む。
            val ahead = 6
            val c = Calendar.getInstance()
            val from = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]
            val plan = DayPlan(title = "確かめ", startMinutes = from + ahead, minutes = 25, timed = true)
            val now = Date()
            val untimed = DayPlan(title = "確かめ", startMinutes = 0, minutes = 25, timed = false)
            // One plan is applied under several flag combinations so the logs can be compared.
            zenLog("座っているあいだ: " + DesktopSchedule.applyPlans(listOf(plan), now, true, true))
            zenLog("切ってあるとき: " + DesktopSchedule.applyPlans(listOf(plan), now, false, false))
            zenLog("時刻を決めていないもの: " + DesktopSchedule.applyPlans(listOf(untimed), now, false, true))
            val waiting = DesktopSchedule.applyPlans(listOf(plan), now, false, true)
            zenLog("預けた: $waiting")
            // (6 − 5) × 60 + 30 gives 90 seconds of waiting before told is read.
            Thread.sleep(((ahead - 5) * 60 + 30) * 1000L)
            zenLog("出した: ${DesktopNotice.told}")
        } else {
            DesktopNotice.tell("一行三昧", "知らせの確かめ")
            Thread.sleep(6000L)
            zenLog("出した: ${DesktopNotice.told}")
        }
        // The schedule and notice are shut down before exitProcess, which ends the run without
        // reaching the window.
        DesktopSchedule.stop()
        DesktopNotice.retire()
        exitProcess(0)
    }
    // -Dzen.begin=<型の名> が来たら、その型で始める
    System.getProperty("zen.begin")
        ?.let { name -> Mode.entries.firstOrNull { it.name.equals(name, true) } }
        ?.let { Zen.instance.begin(it) }
    // The -D name is matched ignoring case, and an unknown name just starts the app normally.
    application { MainWindows() }
}
