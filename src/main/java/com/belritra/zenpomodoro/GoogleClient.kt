package com.belritra.zenpomodoro

/**
 * Google の鍵と宛先。鍵は -Dzen.google.client（と要るなら -Dzen.google.secret）で渡す。
 * 空ならこの機では繋がない。-Dzen.google.at=<http://127.0.0.1:port> を渡すと、入口・合鍵・
 * ドライブの宛先をすべてそこへ向ける（手元の代わりの相手）。既定は Google の本物。
 */
object GoogleClient {
    val id: String get() = System.getProperty("zen.google.client", "")
    val secret: String get() = System.getProperty("zen.google.secret", "")

    private val at: String? get() = System.getProperty("zen.google.at")

    val authUrl: String get() = (at ?: "https://accounts.google.com") + "/o/oauth2/v2/auth"
    val tokenUrl: String get() = (at ?: "https://oauth2.googleapis.com") + "/token"
    val driveApi: String get() = (at ?: "https://www.googleapis.com") + "/drive/v3"
    val driveUpload: String get() = (at ?: "https://www.googleapis.com") + "/upload/drive/v3"

    /** ドライブの、このアプリ専用の場所だけ。 */
    const val SCOPE = "https://www.googleapis.com/auth/drive.appdata"
}
