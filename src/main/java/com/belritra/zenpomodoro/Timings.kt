/*
 * Supplies phase lengths in seconds and auto-start flags; duration takes a fixed length from Mode
 * when one is given, otherwise the configured seconds.
 */
package com.belritra.zenpomodoro

/**
 * 各フェーズの長さと自動開始の設定。
 */
interface Timings {
    val focusSeconds: Long
    val shortSeconds: Long
    val longSeconds: Long
    val choreSeconds: Long
    /**
     * Converts Mode minutes to seconds, so 25 minutes becomes 1500.
     */
    fun fixedDuration(phase: Phase, mode: Mode): Long = Mode.fixedMinutes(phase, mode) * 60L
    /** mode があればその固定長、なければ Phase ごとの設定秒。 */
    fun duration(phase: Phase, mode: Mode?): Long = if (mode != null) fixedDuration(phase, mode) else when (phase) {
        Phase.Focus -> focusSeconds
        Phase.ShortBreak -> shortSeconds
        Phase.LongBreak -> longSeconds
    }
    /** 長い休憩までの Focus 回数。 */
    val sessionsUntilLongBreak: Int

    /** 休憩を自動開始するか。既定 ON。 */
    val autoStartBreak: Boolean get() = true
    /** 集中を自動開始するか。既定 OFF。 */
    val autoStartFocus: Boolean get() = false
}
