package com.belritra.zenpomodoro

import androidx.compose.ui.graphics.Color

/**
 * The app's palette. Immutable, so each theme gets its own instance.
 */
data class ZenColors(
    // 和紙 — layered surfaces
    val paper: Color,        // the base ground
    val paperRaised: Color,  // raised a breath — cards, sheets
    val ink: Color,          // 墨 — the text voice
    val hairline: Color,     // chrome lines

    val moss: Color,         // 苔 — the accent; also the "actual" mark
    val vermilion: Color,
    val indigo: Color,       // 藍 — the "planned" mark
) {
    /**
     * Computed from ink on every read, so each instance's soft tones follow its own ink; alpha
     * falls from 0.72 to 0.18.
     */
    val inkSoft: Color get() = ink.copy(alpha = 0.72f)
    val inkFaint: Color get() = ink.copy(alpha = 0.55f)
    val inkGhost: Color get() = ink.copy(alpha = 0.18f)

    /** The two task-mark hues (計画 / 実績), stated once. */
    val planned: Color get() = indigo
    /**
     * Both marks always equal indigo and moss, so a theme changes them only through those hues.
     */
    val actual: Color get() = moss
}
