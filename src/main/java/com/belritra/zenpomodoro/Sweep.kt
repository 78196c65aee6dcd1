/*
 * Picks open, non-daily, non-deleted tasks that are overdue or untouched for QUIET_DAYS, and
 * explains why each one was picked. Days are handled as day strings and compared by string order.
 * quiet filters and sorts tasks by lastTouched, and reason reuses lastTouched to count days
 * through between.
 */
package com.belritra.zenpomodoro

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Inbox Sweep — 棚卸し。しばらく触れていない、または期限を過ぎた未完了タスクを選び出す。
 */
object Sweep {
    const val QUIET_DAYS = 10      // この日数以上いじっていないタスクが対象
    const val AT_MOST = 7          // 棚卸しは一度に最大これだけ浮上させる

    /** いつ触れたかの目印。レビューで触れた場合は reviewedAt も最終日として数える。 */
    fun lastTouched(task: ZenTask): String {
        val created = localDay(task.createdAt)
        val touched = localDay(task.updatedAt)
        // "0000-00-00" sorts before any real day string, so a task with no review falls back to
        // the later of its created and updated days.
        val reviewed = task.reviewedAt?.let(::localDay) ?: "0000-00-00"
        return maxOf(created, touched, reviewed)
    }

    /** 棚卸し対象。削除済み・完了済み・日課は対象外。最近レビューしたものも除き、
     *  期限切れか長く触れていないものを最終接触の古い順に返す。 */
    fun quiet(tasks: List<ZenTask>, on: Date = Date(), limit: Int = AT_MOST): List<ZenTask> {
        val today = dayString(on)
        // This is ten days in milliseconds (864,000,000), so a task last touched on the cutoff day
        // itself is not counted as quiet.
        val cutoff = dayString(Date(on.time - QUIET_DAYS * 24L * 3_600_000L))
        return tasks.filter { t ->
            if (t.deletedAt != null) return@filter false
            if (!t.isOpen) return@filter false
            if (t.isDaily) return@filter false
            // A review on or after the cutoff excludes the task even when it is overdue.
            t.reviewedAt?.let { if (localDay(it) >= cutoff) return@filter false }
            val overdue = t.due?.let(::dueDay)?.let { it < today } == true
            overdue || lastTouched(t) < cutoff
        }.sortedBy { lastTouched(it) }.take(limit)
    }

    /** 対象になった理由（期限を過ぎた日数、または触れていない日数）。 */
    fun reason(task: ZenTask, on: Date = Date()): String {
        val today = dayString(on)
        val due = task.due?.let(::dueDay)
        // Being overdue is reported ahead of being untouched.
        if (due != null && due < today) return L("期限を {0} 日過ぎています", between(due, today))
        return L("{0} 日、触れていません", between(lastTouched(task), today))
    }

    private fun between(from: String, to: String): Int {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Rounding lets a 23- or 25-hour day still count as one day, and any parse failure yields
        // 0.
        return runCatching {
            ((f.parse(to)!!.time - f.parse(from)!!.time) / 86_400_000.0).roundToInt()
        }.getOrDefault(0)
    }
}
