/*
 * Holds one persisted timer session whose times are kept as strings. Both isHandWritten and
 * asRecord parse start and end through parseISO on every read.
 */
package com.belritra.zenpomodoro

import java.util.Locale
import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * Omitting id generates a fresh uppercase random UUID at each construction, so only decoded or
 * copied instances keep an existing identity.
 */
@Serializable
data class StoredSession(
    val id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
    val phase: String,
    val title: String,
    val start: String,
    val end: String,
    val completed: Boolean,
    val calendarEventID: String? = null,
    val deletedAt: String? = null,
    val manual: Boolean? = null,
    val editedAt: String? = null,
) {
    /** Hand-written = manual flag, or (when unset) both endpoints minute-aligned. */
    val isHandWritten: Boolean
        get() = manual ?: run {
            val s = parseISO(start)?.time ?: return@run false
            val e = parseISO(end)?.time ?: return@run false
            // Times are in milliseconds, so 120_000 counts as minute-aligned and 120_500 does not;
            // an endpoint that fails to parse has already returned false.
            s % 60_000L == 0L && e % 60_000L == 0L
        }

    /** Converts to a [SessionRecord], using `title` as the activity name; unparseable times become 0. */
    fun asRecord(): SessionRecord = SessionRecord(
        phase = when (phase) {
            "shortBreak" -> Phase.ShortBreak
            "longBreak" -> Phase.LongBreak
            else -> Phase.Focus
        },
        title = title,
        startMillis = parseISO(start)?.time ?: 0L,
        endMillis = parseISO(end)?.time ?: 0L,
        completed = completed,
    )
}
