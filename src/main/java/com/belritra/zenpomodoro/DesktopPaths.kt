/*
 * Resolves the per-user data directory once, on first access, from os.name and user.home, and
 * creates it with mkdirs; every later read returns the same File.
 */
package com.belritra.zenpomodoro

import java.io.File
import java.util.Locale

/**
 * デスクトップ版のアプリデータ置き場(初回参照時に作る)。
 */
object DesktopPaths {

    /**
     * OS ごとの慣行に従うアプリデータ置き場。Windows は %APPDATA%\ZenPomodoro、
     * macOS は ~/Library/Application Support/ZenPomodoro-Desktop、それ以外は ~/.zenpomodoro。
     */
    val dataDir: File by lazy {
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        val home = System.getProperty("user.home")
        when {
            os.contains("win") -> {
                // If APPDATA is unset, the Roaming folder under user.home is used instead.
                val appData = System.getenv("APPDATA") ?: "$home\\AppData\\Roaming"
                File(appData, "ZenPomodoro")
            }
            os.contains("mac") -> File(home, "Library/Application Support/ZenPomodoro-Desktop")
            else -> File(home, ".zenpomodoro")
        }.also { it.mkdirs() }
    }
}
