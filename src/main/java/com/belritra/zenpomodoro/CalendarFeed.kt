/*
 * A read-only calendar source whose members all default to empty, false or zero, so an
 * implementation overrides only what its platform supports.
 */
package com.belritra.zenpomodoro

import java.util.Date

// カレンダーの読み取り口。既定ではどれも空・無効を返す。
interface CalendarFeed {
    val exists: Boolean get() = false
    val allowed: Boolean get() = false
    val revision: Int get() = 0
    // この日の出来事。
    fun events(day: Date, days: DayNoteStore, settings: Settings): List<DayEvent> = emptyList()
    // この日に写す案。既定では空。
    fun copies(day: Date, settings: Settings): List<DayEvent> = emptyList()
    // 許可などを尋ねる。既定では何もしない。
    fun ask() {}
}
