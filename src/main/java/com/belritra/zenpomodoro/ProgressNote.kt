package com.belritra.zenpomodoro

/**
 * The progress lines in an event's notes, kept apart from whatever the user
 * wrote themselves.
 *
 * Each progress line starts with the stopwatch glyph, so the two can be told
 * apart from the notes text alone.
 */
internal object ProgressNote {
    /**
     * A line counts as progress only if its very first character is this marker, so a user line
     * that begins with it is taken for progress.
     */
    const val MARKER = "\u23F1"

    /** The part written by the user, with the progress lines removed. */
    fun userText(notes: String?): String =
        notes.orEmpty().split("\n").filterNot { it.startsWith(MARKER) }
            .joinToString("\n").trim()

    /**
     * The notes that remain after rewriting the user's own text: their words
     * first, the progress beneath. `null` when both are empty.
     */
    fun replacingUserText(text: String, notes: String?): String? {
        val mine = text.trim()
        val progress = notes.orEmpty().split("\n")
            .filter { it.startsWith(MARKER) }
        // Empty user text adds nothing, so no blank line sits above the progress.
        val parts = (if (mine.isEmpty()) emptyList() else listOf(mine)) + progress
        // For example, blank text and one progress line give just that line.
        return parts.joinToString("\n").ifEmpty { null }
    }
}
