package com.belritra.zenpomodoro

import kotlinx.serialization.Serializable

/** State exchanged between devices. */
@Serializable
data class SyncBundle(
    val version: Int = 1,
    val device: String,
    val savedAt: String = isoNow(),
    val records: List<StoredSession> = emptyList(),
    val tasks: List<ZenTask> = emptyList(),
    val days: List<DayNote> = emptyList(),
    /** Shared settings; null when not included. */
    val settings: SharedSettings? = null,
)
