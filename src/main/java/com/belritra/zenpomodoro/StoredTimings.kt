/*
 * Exposes stored settings as timer durations and flags, reading settings on every access so that
 * changes apply without rebuilding this object.
 */
package com.belritra.zenpomodoro

/** [Timings] backed by the persisted [Settings]. */
class StoredTimings(private val settings: Settings) : Timings {
    /**
     * Minutes become seconds, so 25 focus minutes yields 1500.
     */
    override val focusSeconds: Long get() = settings.focusMinutes * 60L
    override val shortSeconds: Long get() = settings.shortMinutes * 60L
    override val longSeconds: Long get() = settings.longMinutes * 60L
    override val choreSeconds: Long get() = settings.choreMinutes * 60L
    override val sessionsUntilLongBreak: Int get() = settings.sessionsUntilLongBreak
    override val autoStartBreak: Boolean get() = settings.autoStartBreak
    override val autoStartFocus: Boolean get() = settings.autoStartFocus
}
