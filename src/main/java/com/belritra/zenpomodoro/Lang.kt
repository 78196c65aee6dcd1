/*
 * Holds the shared language switch, volatile so other threads see changes.
 */
package com.belritra.zenpomodoro

import java.util.Locale

// 表示言語。既定は端末の言語に従う(日本語ならそのまま素通し、それ以外は英訳)。
// 後から切り替えることもできる。
object Lang {
    @Volatile
    var isJapanese: Boolean = Locale.getDefault().language == "ja"
}
