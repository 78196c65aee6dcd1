/*
 * Keeps the app's settings in Prefs, each with a fallback default, and turns them into a
 * SharedSettings payload and back. Setters of synced fields call stamp, which records a fresh
 * settingsChangedAt, marks the settings unsent and fires onChanged. The shared property reads the
 * current values into a payload. apply adopts a payload only when its updatedAt is newer than
 * settingsChangedAt, unless forced. While it writes, it raises isApplyingRemote so those setters
 * skip stamping, and afterwards it adopts the payload's own timestamp.
 */
package com.belritra.zenpomodoro

/**
 * Local settings storage, backed by [Prefs].
 */
class Settings(private val prefs: Prefs) {
    // --- synced fields: every local edit is stamped ---

    var focusMinutes: Int
        get() = prefs.getInt("focusMinutes", 25)
        set(value) { prefs.putInt("focusMinutes", value); stamp() }

    var shortMinutes: Int
        get() = prefs.getInt("shortMinutes", 5)
        set(value) { prefs.putInt("shortMinutes", value); stamp() }

    var longMinutes: Int
        get() = prefs.getInt("longMinutes", 15)
        set(value) { prefs.putInt("longMinutes", value); stamp() }

    var choreMinutes: Int
        get() = prefs.getInt("choreMinutes", 10)
        set(value) { prefs.putInt("choreMinutes", value); stamp() }

    var autoStartBreak: Boolean
        get() = prefs.getBoolean("autoStartBreak", true)
        set(value) { prefs.putBoolean("autoStartBreak", value); stamp() }

    var autoStartFocus: Boolean
        get() = prefs.getBoolean("autoStartFocus", false)
        set(value) { prefs.putBoolean("autoStartFocus", value); stamp() }

    var sessionsUntilLongBreak: Int
        get() = prefs.getInt("sessionsUntilLongBreak", 4)
        set(value) { prefs.putInt("sessionsUntilLongBreak", value); stamp() }

    var prepares: Boolean
        get() = prefs.getBoolean("prepares", true)
        set(value) { prefs.putBoolean("prepares", value); stamp() }

    var dayPrompts: Boolean
        get() = prefs.getBoolean("dayPrompts", false)
        set(value) { prefs.putBoolean("dayPrompts", value); stamp() }

    var morningHour: Int
        get() = prefs.getInt("morningHour", 8)
        set(value) { prefs.putInt("morningHour", value); stamp() }

    var eveningHour: Int
        get() = prefs.getInt("eveningHour", 21)
        set(value) { prefs.putInt("eveningHour", value); stamp() }

    var soundEnabled: Boolean
        get() = prefs.getBoolean("soundEnabled", true)
        set(value) { prefs.putBoolean("soundEnabled", value); stamp() }

    /**
     * Sent in shared as recordsToCalendar, and only overwritten by apply when the payload carries
     * that field.
     */
    var calendarEnabled: Boolean
        get() = prefs.getBoolean("calendarEnabled", false)
        set(value) { prefs.putBoolean("calendarEnabled", value); stamp() }

    /** Name (not id) of the calendar plans are read from; null if never written. */
    var planCalendarName: String?
        get() = if (prefs.contains("planCalendarName")) prefs.getString("planCalendarName", "") else null
        set(value) { prefs.putString("planCalendarName", value); stamp() }

    /** Names of the calendars shown; null means "not written yet". */
    var visibleCalendarNames: List<String>?
        get() = if (prefs.contains("visibleCalendarNames"))
            /**
             * Returns null only while the key is absent, so a stored empty set reads as an empty
             * list, which is distinct from "not written yet".
             */
            prefs.getStringSet("visibleCalendarNames", emptySet())?.toList() else null
        set(value) {
            // Writing null removes the key, so the getter reports null again, yet the edit is
            // still stamped like any other.
            if (value == null) prefs.remove("visibleCalendarNames")
            else prefs.putStringSet("visibleCalendarNames", value.toSet())
            stamp()
        }

    /** Name of the calendar session records go to; null if never written. */
    var recordCalendarName: String?
        get() = if (prefs.contains("recordCalendarName")) prefs.getString("recordCalendarName", "") else null
        set(value) { prefs.putString("recordCalendarName", value); stamp() }

    /** Calendar ids (stringified) currently shown. Empty means "show every calendar". */
    var visibleCalendarIDs: Set<String>
        get() = prefs.getStringSet("visibleCalendars", emptySet()) ?: emptySet()
        set(value) { prefs.putStringSet("visibleCalendars", value) }

    /**
     * Reads the stored set once. With {"3"}, id 3 is shown and id 5 is not. With an empty set
     * every id is shown.
     */
    fun showsCalendar(id: Long): Boolean {
        val visible = visibleCalendarIDs
        return visible.isEmpty() || visible.contains(id.toString())
    }

    fun toggleCalendar(id: Long, among: List<Long>) {
        // An empty set first expands to every id in among, so toggling starts from the list
        // actually displayed. Example: among [1,2,3], empty store, toggle 2 gives {1,3}. Toggling
        // 2 again gives {1,2,3}, which equals among and is stored as empty.
        val current = if (visibleCalendarIDs.isEmpty())
            among.map { it.toString() }.toSet() else visibleCalendarIDs
        val next = if (current.contains(id.toString())) current - id.toString()
            else current + id.toString()
        // Collapsing back to "everything" is stored as empty, so a calendar
        // shown by default also shows one added later.
        visibleCalendarIDs = if (next == among.map { it.toString() }.toSet()) emptySet() else next
    }
    /**
     * This field, calendarID, planCalendarID and textScale never call stamp, so edits to them are
     * not marked unsent and are absent from shared.
     */
    var lastAskedForReviewAt: Long
        get() = prefs.getLong("lastAskedForReviewAt", 0)
        set(value) { prefs.putLong("lastAskedForReviewAt", value) }
    var calendarID: Long
        get() = prefs.getLong("calendarID", 0L)
        set(value) { prefs.putLong("calendarID", value) }
    var planCalendarID: Long
        get() = prefs.getLong("planCalendarID", 0L)
        set(value) { prefs.putLong("planCalendarID", value) }
    var textScale: Float
        get() = prefs.getFloat("textScale", 1.0f)
        set(value) {
            // The value is clamped before storing and again for Type.scale, so 2.0 is kept as 1.6
            // and 0.5 as 1.0. The getter returns the stored value without clamping.
            prefs.putFloat("textScale", value.coerceIn(1.0f, 1.6f))
            Type.scale = value.coerceIn(1.0f, 1.6f)
        }
    var calendarShowsTitle: Boolean
        get() = prefs.getBoolean("calendarShowsTitle", true)
        set(value) { prefs.putBoolean("calendarShowsTitle", value); stamp() }
    /**
     * Uses the same "shared.focusVisual" key that keepPassThrough writes and passThrough reads, so
     * a local edit and a remote value share one slot.
     */
    var focusVisual: String
        get() = prefs.getString("shared.focusVisual", null) ?: "incense"
        set(value) { prefs.putString("shared.focusVisual", value); stamp() }

    var recordBreaks: Boolean
        get() = prefs.getBoolean("recordBreaks", false)
        set(value) { prefs.putBoolean("recordBreaks", value); stamp() }

    var planNotices: Boolean
        get() = prefs.getBoolean("planNotices", true)
        set(value) { prefs.putBoolean("planNotices", value); stamp() }

    /**
     * Stores the enum's name, while ambience below stores its key. Each getter goes through the
     * matching from() with its own default.
     */
    var bell: Bell
        get() = Bell.from(prefs.getString("bell", "Bonsho"))
        set(value) { prefs.putString("bell", value.name); stamp() }

    var ambience: Ambience
        get() = Ambience.from(prefs.getString("ambience", Ambience.Stream.key))
        set(value) { prefs.putString("ambience", value.key); stamp() }

    /**
     * Kept as Float here, sent as Double in shared and narrowed back to Float in apply.
     */
    var ambienceVolume: Float
        get() = prefs.getFloat("ambienceVolume", 0.5f)
        set(value) { prefs.putFloat("ambienceVolume", value); stamp() }

    /**
     * Not stamped, so seeing the intro stays a per-device fact.
     */
    var hasSeenIntro: Boolean
        get() = prefs.getBoolean("hasSeenIntro", false)
        set(value) { prefs.putBoolean("hasSeenIntro", value) }

    // --- device-local sync state ---

    var syncEnabled: Boolean
        get() = prefs.getBoolean("syncEnabled", true)
        set(value) { prefs.putBoolean("syncEnabled", value) }

    var lastSyncedAt: Long
        get() = prefs.getLong("lastSyncedAt", 0L)
        set(value) { prefs.putLong("lastSyncedAt", value) }

    /**
     * Timestamp of the settings this device last adopted. Compared against an
     * incoming [SharedSettings.updatedAt] in [apply].
     */
    var settingsChangedAt: String
        get() = prefs.getString("settingsChangedAt", null) ?: "1970-01-01T00:00:00.000Z"
        /**
         * Private setter: only stamp and apply change it. The default string is used until either
         * one has run.
         */
        private set(value) { prefs.putString("settingsChangedAt", value) }

    /** Suppresses stamping while remote changes are applied locally. */
    @Volatile
    var isApplyingRemote: Boolean = false

    /** Fired after any local edit. */
    var onChanged: (() -> Unit)? = null

    private fun stamp() {
        // During apply this early return keeps the remote timestamp from being replaced by the
        // current time. It also keeps applied values from being flagged as unsent local edits.
        if (isApplyingRemote) return
        settingsChangedAt = isoNow()
        // Stays true until code outside this class clears it. Nothing here resets it, not even
        // apply.
        hasUnsentSettings = true
        onChanged?.invoke()
    }

    // --- pass-through fields: stored and sent back unchanged ---

    private fun passThrough(key: String, fallback: String): String =
        prefs.getString("shared.$key", null) ?: fallback

    /**
     * Writes straight to prefs, so it neither stamps nor checks the flag. The three values are
     * replaced even when the payload repeats the local ones.
     */
    private fun keepPassThrough(from: SharedSettings) {
        prefs.putString("shared.externalTaskMode", from.externalTaskMode)
        prefs.putBoolean("shared.writeBackToExternal", from.writeBackToExternal)
        prefs.putString("shared.focusVisual", from.focusVisual)
    }

    /** Whether local edits have not been sent yet. */
    var hasUnsentSettings: Boolean
        get() = prefs.getBoolean("settingsUnsent", false)
        set(value) { prefs.putBoolean("settingsUnsent", value) }

    /** Builds the payload describing this device's settings. */
    val shared: SharedSettings
        get() = SharedSettings(
            updatedAt = settingsChangedAt,
            focusMinutes = focusMinutes,
            shortBreakMinutes = shortMinutes,
            longBreakMinutes = longMinutes,
            choreMinutes = choreMinutes,
            sessionsUntilLongBreak = sessionsUntilLongBreak,
            autoStartBreak = autoStartBreak,
            autoStartFocus = autoStartFocus,
            prepares = prepares,
            soundEnabled = soundEnabled,
            ambienceScene = ambience.key,
            ambienceVolume = ambienceVolume.toDouble(),
            bell = bell.name,
            dayPrompts = dayPrompts,
            morningHour = morningHour,
            eveningHour = eveningHour,
            planNotices = planNotices,
            recordBreaks = recordBreaks,
            calendarShowsTitle = calendarShowsTitle,
            externalTaskMode = passThrough("externalTaskMode", "adopt"),
            writeBackToExternal = prefs.getBoolean("shared.writeBackToExternal", true),
            focusVisual = passThrough("focusVisual", "incense"),
            recordsToCalendar = calendarEnabled,
            planCalendarName = planCalendarName,
            recordCalendarName = recordCalendarName,
            visibleCalendarNames = visibleCalendarNames,
        )

    /**
     * Adopts an incoming settings payload. Does nothing unless it is strictly
     * newer than what's already applied (ties keep local), or [force] is set.
     */
    fun apply(incoming: SharedSettings, force: Boolean = false) {
        // The timestamps are compared as strings, which orders them by time only when both use the
        // same fixed-width ISO form as the default. An equal timestamp returns early, so the same
        // payload arriving twice is applied once.
        if (!force && incoming.updatedAt <= settingsChangedAt) return
        // Set before the first assignment, because each setter below would otherwise call stamp.
        // The finally block resets it even if a setter or a from() call throws.
        isApplyingRemote = true
        try {
            focusMinutes = incoming.focusMinutes
            shortMinutes = incoming.shortBreakMinutes
            longMinutes = incoming.longBreakMinutes
            choreMinutes = incoming.choreMinutes
            sessionsUntilLongBreak = incoming.sessionsUntilLongBreak
            autoStartBreak = incoming.autoStartBreak
            autoStartFocus = incoming.autoStartFocus
            prepares = incoming.prepares
            soundEnabled = incoming.soundEnabled
            // Converted from the payload's key with the same from() the getter uses.
            ambience = Ambience.from(incoming.ambienceScene)
            ambienceVolume = incoming.ambienceVolume.toFloat()
            bell = Bell.from(incoming.bell)
            dayPrompts = incoming.dayPrompts
            morningHour = incoming.morningHour
            eveningHour = incoming.eveningHour
            planNotices = incoming.planNotices
            recordBreaks = incoming.recordBreaks
            calendarShowsTitle = incoming.calendarShowsTitle
            // Fields missing from the payload keep their local values.
            incoming.recordsToCalendar?.let { calendarEnabled = it }
            incoming.planCalendarName?.let { planCalendarName = it }
            incoming.recordCalendarName?.let { recordCalendarName = it }
            // A payload can set a list but cannot bring the stored value back to null, since only
            // a non-null list reaches the setter.
            incoming.visibleCalendarNames?.let { visibleCalendarNames = it }
            // Runs last, so the pass-through values and focusVisual end up as the payload sent
            // them.
            keepPassThrough(incoming)
        } finally {
            isApplyingRemote = false
        }
        // Reached only if every assignment succeeded. Taking the payload's timestamp rather than
        // the current time means a later payload with the same stamp ties and is ignored, and any
        // strictly newer payload still wins.
        settingsChangedAt = incoming.updatedAt
    }
}
