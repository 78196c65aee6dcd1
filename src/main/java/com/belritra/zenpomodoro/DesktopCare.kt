/*
 * Adapts the Caretaker hooks to a Swing desktop. Deferred callbacks run on one-shot Swing Timers
 * that also serve as cancel tokens, and onMain puts work on the event dispatch thread. Notice
 * planning goes to DesktopSchedule and immediate notices go to DesktopNotice. Settings pages,
 * feedback mail and links open through java.awt.Desktop, with any error swallowed. The Google auth
 * object is built lazily once, and sync is offered only while it reports connected.
 */
package com.belritra.zenpomodoro

import java.awt.Desktop
import java.awt.SystemTray
import java.net.URI
import java.net.URLEncoder
import java.util.Date
import java.util.Locale

import javax.swing.SwingUtilities
import javax.swing.Timer

/** os.name から判定した実行中の OS */
val onWindows: Boolean = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("win")
/**
 * Both flags are read once when top-level values initialise; a missing os.name counts as neither
 * Windows nor macOS.
 */
val onMac: Boolean = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("mac")

/**
 * デスクトップ版の世話役。
 *
 * 次回点火 ([after] / [onMain]) は Swing の Timer と EDT で行い、通知の予定は
 * [DesktopSchedule] へ、その場の通知は [DesktopNotice] へ任せる。
 * ここで上書きしない項目は [Caretaker] の既定の動きのまま。
 */
class DesktopCare : Caretaker {

    override fun onMain(block: () -> Unit) {
        // On the EDT the block runs inline before this returns; from any other thread it is queued
        // and runs later.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater { block() }
    }

    override fun after(millis: Long, block: () -> Unit): Any? {
        // The Timer calls block on the EDT and, with repeats off, fires only once; it is returned
        // as the token that cancel stops, and cancel ignores any other token, including null.
        val timer = Timer(millis.toInt()) { block() }
        timer.isRepeats = false
        timer.start()
        return timer
    }

    override fun cancel(token: Any?) {
        (token as? Timer)?.stop()
    }

    override fun planNotices(plans: List<DayPlan>, now: Date, running: Boolean, on: Boolean) {
        DesktopSchedule.applyPlans(plans, now, running, on)
    }

    override fun dayPrompts(morningHour: Int, eveningHour: Int, on: Boolean) {
        DesktopSchedule.applyPrompts(morningHour, eveningHour, on)
    }

    // ---- 通知（[DesktopNotice]） ----

    /** システムトレイが使える OS なら通知を出せる */
    override val notificationsAllowed: Boolean
        get() = SystemTray.isSupported()

    /**
     * OS の通知設定画面を開く(Windows=ms-settings:notifications、macOS=システム設定の通知画面)。
     * それ以外の OS では何もせず、開けなかったときも黙って終わる。
     */
    override fun openNotificationSettings() {
        val uri = when {
            onWindows -> "ms-settings:notifications"
            onMac -> "x-apple.systempreferences:com.apple.preference.notifications"
            else -> return
        }
        runCatching { Desktop.getDesktop().browse(URI(uri)) }
    }

    override fun tell(title: String, detail: String) = DesktopNotice.tell(title, detail)

    /** 声を届ける：便りの雛型を入れたメールを開く。メールを開けない机では何もしない。 */
    override fun sendFeedback() {
        val body = "subject=" + mailText(Feedback.SUBJECT) + "&body=" + mailText(Feedback.mailBody(BuildStamp.VERSION))
        runCatching { Desktop.getDesktop().mail(URI("mailto:${Feedback.ADDRESS}?$body")) }
    }

    // URLEncoder writes a space as '+', so the replace turns "a b" into a%20b for the mailto URI;
    // a literal plus is already encoded as %2B and is left alone.
    private fun mailText(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    override fun openBrowser(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    // ---- Google 接続と同期 ----

    /** Google アカウント接続部品。client id が空なら null。初回参照時に作る。 */
    override val auth: GoogleAuth? by lazy {
        if (GoogleClient.id.isBlank()) null else GoogleAuth(Zen.instance.prefsForAuth)
    }

    /** 接続済みのときだけ Drive 同期を返す。未接続なら null。 */
    override fun syncStore(): SyncStore? = auth?.takeIf { it.isConnected }?.let { DriveSyncStore(it) }

    /** 接続済みのときだけ同期できる。 */
    override val canSync: Boolean get() = auth?.isConnected ?: false
}
