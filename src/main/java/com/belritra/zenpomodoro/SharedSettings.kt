/*
 * Holds the user settings that are synced between devices as a serializable data class whose
 * defaults fill any missing field, and merges two copies by last-writer-wins on updatedAt.
 */
package com.belritra.zenpomodoro

import kotlinx.serialization.Serializable

/**
 * 端末間で同期する設定（LWW。`updatedAt` の新しい側が勝つ）。
 */
@Serializable
data class SharedSettings(
    val updatedAt: String = isoNow(),

    // タイマー
    val focusMinutes: Int = 25,
    val shortBreakMinutes: Int = 5,
    val longBreakMinutes: Int = 15,
    val choreMinutes: Int = 10,
    val sessionsUntilLongBreak: Int = 4,
    val autoStartBreak: Boolean = true,
    val autoStartFocus: Boolean = false,
    val prepares: Boolean = true,
    // サウンド & 環境
    val soundEnabled: Boolean = true,
    val ambienceScene: String = "stream",
    val ambienceVolume: Double = 0.35,
    val bell: String = "Bonsho",
    // デイリーケア
    val dayPrompts: Boolean = false,
    val morningHour: Int = 8,
    val eveningHour: Int = 21,
    // 既定ON
    val planNotices: Boolean = true,
    val recordBreaks: Boolean = false,
    // 外部カレンダー
    val calendarShowsTitle: Boolean = true,
    // 外部タスク
    val externalTaskMode: String = "adopt",
    val writeBackToExternal: Boolean = true,
    val focusVisual: String = "incense",
    val recordsToCalendar: Boolean? = null,
    val planCalendarName: String? = null,
    val recordCalendarName: String? = null,
    val visibleCalendarNames: List<String>? = null,
) {
    companion object {
        /** LWW：updatedAt（ISO8601）が新しい側を採用 */
        fun pick(a: SharedSettings?, b: SharedSettings?): SharedSettings? = when {
            // With both inputs null the result is null, and a single non-null copy always wins.
            a == null -> b
            b == null -> a
            // updatedAt is compared as a plain string, so this order follows time only while both
            // stamps use the same ISO8601 layout. On equal stamps a is kept.
            a.updatedAt >= b.updatedAt -> a
            else -> b
        }
    }
}
