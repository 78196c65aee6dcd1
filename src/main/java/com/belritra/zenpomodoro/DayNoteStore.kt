package com.belritra.zenpomodoro

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The day card, persisted.
 */
class DayNoteStore(private val file: File) {
    /**
     * Unknown keys are skipped on read. Default values are always written, so every field appears
     * in the file.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val all: SnapshotStateList<DayNote> = mutableStateListOf()

    /** Called on each local change (but not when applying a remote one). */
    var onChanged: (() -> Unit)? = null
    var isApplyingRemote: Boolean = false

    init {
        if (file.exists()) {
            // A file that fails to parse is copied aside to "<name>.unread", so the next save
            // cannot lose it, and the store starts empty.
            runCatching { json.decodeFromString<List<DayNote>>(file.readText()) }
                .onSuccess { notes ->
                    // Heal any duplicate plans and persist the tidied list.
                    val tidied = notes.map { it.withoutDuplicatePlans() ?: it }
                    all.addAll(tidied)
                    // onChanged is still null during init, so this only rewrites the file, and
                    // only when healing changed something.
                    if (tidied != notes) save()
                }
                .onFailure { runCatching { file.copyTo(File("${file.path}.unread"), overwrite = true) } }
        }
    }

    /** The day cards themselves (excludes tombstones). */
    val notes: List<DayNote> get() = all.filter { it.deletedAt == null }

    /** The cards that are not empty. Newest first. */
    val recent: List<DayNote> get() = notes
        .filterNot { it.isEmpty }
        .sortedByDescending { it.day }

    /** The note for a day (or today) — a blank one if none was written. */
    fun note(day: Date = Date()): DayNote {
        val key = dayString(day)
        // The blank note is not stored. Nothing is saved until a change is made.
        return notes.firstOrNull { it.day == key } ?: DayNote(day = key)
    }

    /** Record a day's intention. */
    fun setIntention(text: String, day: Date = Date()) = change(day) {
        it.copy(intention = text.trim())
    }

    /** Save a day's reflection. */
    fun setReflection(text: String, day: Date = Date()) = change(day) {
        it.copy(reflection = text.trim())
    }

    /** Save a day's value guide. */
    fun setGuide(text: String, day: Date = Date()) = change(day) {
        it.copy(guide = text.trim())
    }

    /** Stamp a day's sweep as taken. */
    fun markSwept(day: Date = Date()) = change(day) { it.copy(sweptAt = isoNow()) }

    /** Whether a day's sweep is stamped. */
    fun isSwept(day: Date = Date()): Boolean = note(day).sweptAt != null

    /** Most recent stamped sweep strictly before [before], or null. */
    fun lastSwept(before: Date = Date()): String? {
        val key = dayString(before)
        return notes.filter { it.day < key && it.sweptAt != null }.maxOfOrNull { it.day }
    }

    /** The guide for a day: the newest guide at or before [day], unless the next
     *  shikunichi after the day it was set has already come. */
    fun currentGuide(day: Date = Date()): String? {
        val last = lastGuide(day) ?: return null
        // If the stored day does not parse, the guide is kept.
        val setOn = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(last.second) ?: return last.first
        val next = Shikunichi.next(setOn) ?: return last.first  // no next shikunichi: the guide stands
        // The guide expires on the next shikunichi itself, not the day after it.
        return if (dayString(day) >= dayString(next)) null else last.first
    }

    /** The value guide as of a day, with the day it was typed: the newest non-blank guide
     *  on or before [day]. Null until you have ever written one. */
    fun lastGuide(day: Date = Date()): Pair<String, String>? {
        val key = dayString(day)
        // The day itself counts, so a guide written today applies today.
        return notes.filter { it.day <= key }
            .sortedByDescending { it.day }
            .firstNotNullOfOrNull { n -> n.guide?.takeIf { it.isNotEmpty() }?.let { it to n.day } }
    }

    /** Add a plan to the day. */
    fun addPlan(plan: DayPlan, day: Date = Date()) = change(day) {
        it.copy(plans = it.plans + plan)
    }

    /** Give a plan a new start and length and mark it [DayPlan.timed]; the others
     *  are left untouched. */
    fun movePlan(id: String, startMinutes: Int, minutes: Int, day: Date = Date()) = change(day) { note ->
        note.copy(plans = note.plans.map {
            if (it.id == id) it.copy(startMinutes = startMinutes, minutes = minutes, timed = true) else it
        })
    }

    /** Replace a day's whole plan set in one edit. Each plan keeps its own `timed`
     *  flag; nothing is re-sorted. */
    fun replacePlans(plans: List<DayPlan>, day: Date = Date()) = change(day) {
        it.copy(plans = plans)
    }

    /** Remove a plan from the day. */
    fun removePlan(id: String, day: Date = Date()) = change(day) { note ->
        note.copy(plans = note.plans.filter { it.id != id })
    }

    /** Replace all notes with the given ones, healing duplicate plans, then persist. */
    fun replaceAll(notes: List<DayNote>) {
        all.clear()
        all.addAll(notes.map { it.withoutDuplicatePlans() ?: it })
        save()
    }

    private fun change(day: Date, transform: (DayNote) -> DayNote) {
        val key = dayString(day)
        // An unknown plan id or unchanged text still stamps updatedAt and saves.
        val idx = all.indexOfFirst { it.day == key }
        if (idx >= 0) {
            // Matching uses the full list, tombstones included, so editing a deleted day reuses
            // its entry and clears deletedAt, reviving it rather than adding a second note for the
            // same day.
            all[idx] = transform(all[idx]).copy(updatedAt = isoNow(), deletedAt = null)
        } else {
            all += transform(DayNote(day = key)).copy(updatedAt = isoNow())
        }
        save()
    }

    private fun save() {
        // Listeners are told before the file is written. While a remote change is being applied
        // they are not told at all.
        if (!isApplyingRemote) onChanged?.invoke()
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(all.toList()))
    }
}
