/*
 * Records one timed session, deriving its length from the start and end millis.
 */
package com.belritra.zenpomodoro

data class SessionRecord(
    val phase: Phase,
    val title: String,
    val startMillis: Long,
    val endMillis: Long,
    val completed: Boolean,
) {
    /**
     * Integer division truncates, so 2999 ms gives 2.
     */
    val seconds: Long get() = (endMillis - startMillis) / 1000
}
