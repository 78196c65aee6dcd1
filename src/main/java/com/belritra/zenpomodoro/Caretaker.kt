/*
 * The platform services the core relies on: main-thread posting, delayed callbacks that can be
 * cancelled, notifications, calendar reads and writes, browser and network access, and sync. Only
 * onMain, after and cancel have no defaults. Every other member defaults to doing nothing, null,
 * an empty list or false, except notificationsAllowed, which is true, and calendar, which is
 * NoCalendar.
 */
package com.belritra.zenpomodoro

import java.net.HttpURLConnection
import java.util.Date

// プラットフォームの世話（本体の外）。スレッド・時計・通知・カレンダー接続。
interface Caretaker {
    fun onMain(block: () -> Unit)
    /**
     * Returns an opaque token, and passing that same value to cancel stops the block before it
     * runs.
     */
    fun after(millis: Long, block: () -> Unit): Any?
    fun cancel(token: Any?)

    fun buzz() {}

    fun runChanged() {}

    fun planNotices(plans: List<DayPlan>, now: Date, running: Boolean, on: Boolean) {}

    fun dayPrompts(morningHour: Int, eveningHour: Int, on: Boolean) {}

    val notificationsAllowed: Boolean get() = true
    fun openNotificationSettings() {}

    fun sendFeedback() {}

    // カレンダーへの読み書き。既定では空・何もしない。
    fun allBooks(): List<CalendarBook> = emptyList()
    fun writableBooks(): List<CalendarBook> = emptyList()
    fun writeRecord(record: SessionRecord, calendarID: Long, showsTitle: Boolean): Long? = null
    fun writePlan(plan: DayPlan, day: Date, calendarID: Long): Long? = null
    fun removeEvent(eventID: Long) {}

    fun tell(title: String, detail: String) {}
    fun openBrowser(url: String) {}
    fun comeToFront() {}
    fun openConnection(url: String): HttpURLConnection? = null

    val calendar: CalendarFeed get() = NoCalendar
    val auth: GoogleAuth? get() = null
    fun syncStore(): SyncStore? = null
    val canSync: Boolean get() = false
}
