package com.belritra.zenpomodoro

import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SessionStore(private val file: File) {

    private val json = Json {
        encodeDefaults = true
        // This lets files with extra fields still decode.
        ignoreUnknownKeys = true
    }

    val all = mutableStateListOf<StoredSession>()

    /** Not fired while isApplyingRemote is set. */
    var onChanged: (() -> Unit)? = null
    /**
     * This only suppresses onChanged; saves still write the file.
     */
    var isApplyingRemote = false

    init {
        if (file.exists()) {
            // An unreadable or malformed file leaves the list empty; it is first copied aside to
            // "<name>.unread", so the next save cannot lose it.
            runCatching { json.decodeFromString(ListSerializer(StoredSession.serializer()), file.readText()) }
                .onSuccess { all.addAll(it) }
                .onFailure { runCatching { file.copyTo(File("${file.path}.unread"), overwrite = true) } }
        }
    }

    /** Live (non-deleted) records. Tombstones are kept in `all`. */
    val records: List<StoredSession> get() = all.filter { it.deletedAt == null }

    fun link(id: String, eventID: Long) {
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return
        // Unlike update, this leaves editedAt unchanged.
        all[idx] = all[idx].copy(calendarEventID = eventID.toString())
        save()
    }

    fun append(record: SessionRecord, manual: Boolean = false): String {
        val stored = StoredSession(
            phase = when (record.phase) {
                Phase.Focus -> "focus"
                Phase.ShortBreak -> "shortBreak"
                Phase.LongBreak -> "longBreak"
            },
            title = record.title,
            start = isoNow(Date(record.startMillis)),
            end = isoNow(Date(record.endMillis)),
            completed = record.completed,
            manual = if (manual) true else null,
        )
        all.add(stored)
        save()
        return stored.id
    }

    private fun save() {
        // The listener runs before the file is written, so it sees the new in-memory state first.
        if (!isApplyingRemote) onChanged?.invoke()
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ListSerializer(StoredSession.serializer()), all.toList()))
    }

    /** Mutate one session in place, bumping editedAt. */
    fun update(id: String, transform: (StoredSession) -> StoredSession) {
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return
        // editedAt is stamped after transform, so any editedAt set by transform is overwritten.
        all[idx] = transform(all[idx]).copy(editedAt = isoNow())
        save()
    }

    /** Soft-delete (tombstone): marks deletedAt instead of removing the entry. */
    fun delete(id: String) {
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return
        all[idx] = all[idx].copy(deletedAt = isoNow())
        save()
    }

    /** Replace all records. */
    fun replaceAll(records: List<StoredSession>) {
        all.clear()
        all.addAll(records)
        save()
    }

    /** Total focused seconds recorded on `day`. */
    fun focusSeconds(day: String = dayString()): Long =
        records
            .filter { it.phase == "focus" && localDay(it.start) == day }
            .sumOf { seconds(it) }

    /** Number of focus sessions started on `day`. */
    fun focusCount(day: String = dayString()): Int =
        records.count { it.phase == "focus" && localDay(it.start) == day }

    /**
     * Timestamps must match this exact millisecond UTC pattern. Any parse failure counts as 0
     * seconds.
     */
    private fun seconds(s: StoredSession): Long = runCatching {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        (f.parse(s.end)!!.time - f.parse(s.start)!!.time) / 1000
    }.getOrDefault(0L)
}
