package com.belritra.zenpomodoro

/**
 * BUILT_AT is display text with no year, so it cannot be compared as a time.
 */
actual object BuildStamp {
    actual const val VERSION = "1.0.1"
    actual const val SERIAL = "3"
    actual const val BUILT_AT = "9月24日 15:54"
}
