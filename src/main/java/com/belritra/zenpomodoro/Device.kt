package com.belritra.zenpomodoro

import java.net.InetAddress

/** この計算機。同期の包みに載せる名と、便りに添える OS とその版。 */
object Device {
    /** この計算機の名。取れなければ「desktop」。 */
    val name: String by lazy {
        System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?: "desktop"
    }

    val description: String
        get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
}
