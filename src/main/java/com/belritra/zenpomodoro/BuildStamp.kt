/*
 * Build identifiers held as compile-time constants: the version, the serial and the build time
 * label.
 */
package com.belritra.zenpomodoro

object BuildStamp {
    const val VERSION = "1.0.1"
    const val SERIAL = "3"
    const val BUILT_AT = "9月24日 15:54"
}
