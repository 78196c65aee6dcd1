/*
 * Shows desktop notifications as balloon messages from a single system-tray icon. tell queues its
 * work on the EDT, installs the icon on first use, then displays the message, counts it in told
 * and may append a line to a trace file. The icon and its popup menu call the onOpen and onQuit
 * hooks, which do nothing until assigned. retire removes the icon, so a later install or tell adds
 * a fresh one.
 */
package com.belritra.zenpomodoro

import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.swing.SwingUtilities

/**
 * デスクトップの通知。システムトレイのアイコンからフキダシを出す。
 * SystemTray が使えない環境では [install] が false を返し、通知は出さない。
 */
object DesktopNotice {

    /** トレイのアイコンまたはメニューの「開く」で呼ばれる */
    var onOpen: (() -> Unit)? = null

    /** トレイメニューの「終わる」で呼ばれる */
    var onQuit: (() -> Unit)? = null

    /**
     * Non-null only while an icon added by install is in the tray; install sets it and retire
     * clears it.
     */
    private var mark: TrayIcon? = null

    /** トレイへ出せた通知の累計数 */
    @Volatile
    var told = 0
        /**
         * Incremented only inside the EDT task of tell after displayMessage returns without
         * throwing; the Volatile annotation lets other threads read the current count.
         */
        private set

    /** システムプロパティ zen.trace が指すファイルへ、出した通知を書き足す(空なら書かない) */
    private val tracePath: String? = System.getProperty("zen.trace")?.takeIf { it.isNotBlank() }

    private fun trace(title: String, detail: String) {
        val path = tracePath ?: return
        runCatching {
            // Each line holds a month/day hour:minute:second stamp, two spaces, then title and
            // detail; any write error is ignored.
            val stamp = SimpleDateFormat("MM/dd HH:mm:ss", Locale.JAPAN).format(Date())
            java.io.File(path).appendText("$stamp  $title / $detail${System.lineSeparator()}")
        }
    }

    /**
     * トレイにアイコンを置く。置き済みなら true、SystemTray が使えないか
     * 置けなかったときは false。
     */
    fun install(): Boolean {
        // The early return keeps repeated calls from adding a second icon to the tray.
        if (mark != null) return true
        if (!SystemTray.isSupported()) return false
        return runCatching {
            val tray = SystemTray.getSystemTray()
            val image = fitted(tray.trayIconSize)
            val icon = TrayIcon(image, "一行三昧", menu())
            icon.addActionListener { onOpen?.invoke() }
            tray.add(icon)
            mark = icon
            true
        }.getOrDefault(false)
    }

    fun retire() {
        mark?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        mark = null
    }

    /** 通知をトレイへ出す。EDT で動き、アイコンが未設置なら先に [install] する。 */
    fun tell(title: String, detail: String) {
        SwingUtilities.invokeLater {
            // If install fails, the notice is dropped silently and told stays unchanged.
            if (mark == null && !install()) return@invokeLater
            val icon = mark ?: return@invokeLater
            runCatching {
                icon.displayMessage(title, detail, TrayIcon.MessageType.NONE)
                told++
                trace(title, detail)
            }
        }
    }

    private fun menu(): PopupMenu {
        val popup = PopupMenu()
        MenuItem(L("開く")).apply { addActionListener { onOpen?.invoke() } }.also(popup::add)
        popup.addSeparator()
        MenuItem(L("終わる")).apply { addActionListener { onQuit?.invoke() } }.also(popup::add)
        return popup
    }

    /**
     * /tray.png をトレイのアイコン寸法に合わせて描く。寸法が 0 以下なら 16、
     * 画像が読めなければ透明の画像を返す。
     */
    private fun fitted(size: java.awt.Dimension): Image {
        val w = if (size.width > 0) size.width else 16
        val h = if (size.height > 0) size.height else 16
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        // A missing resource or an unreadable image returns the blank transparent canvas, which
        // install still places in the tray.
        val src = DesktopNotice::class.java.getResource("/tray.png")?.let {
            runCatching { javax.imageio.ImageIO.read(it) }.getOrNull()
        } ?: return out
        val g = out.createGraphics()
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_INTERPOLATION,
            java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR,
        )
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_RENDERING,
            java.awt.RenderingHints.VALUE_RENDER_QUALITY,
        )
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return out
    }
}
