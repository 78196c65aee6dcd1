/*
 * Builds reminder notifications for a day's timed plans, and does nothing while a focus run is
 * active. upcoming yields items that fire LEAD minutes before each start. arrivals yields items
 * that fire at the start itself. Both drop any item whose firing time is at or before now, and
 * sort the rest by firing time. title, arrivalTitle and body then turn an Item into notification
 * text, showing the start as hour and minute in the device's default time zone.
 */
package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date

/// 「まもなく…」の通知を組み立てる純粋な部分。
/// 時刻・一覧を渡せば文面が決まる。
object PlanNotice {

    /// 予告を出すのは開始の何分前か。
    const val LEAD = 5

    /// 一度で鳴らされる1件。
    data class Item(
        /// 元の予定のID
        val planID: String,
        /// 予定の名（通知の本文に使う）
        val title: String,
        /// 予定の開始時刻（1970年1/1起算のミリ秒）
        val startMillis: Long,
        /// 鳴らす時刻（1970年1/1起算のミリ秒）
        val atMillis: Long,
    )

    /// これから鳴らすべき予告を、鳴る時刻順に並べて返す。
    ///
    /// {plans} のうち時刻のある予定だけを、{day}（その日の00:00・端末のタイムゾーン）を起点に扱う。
    /// 鳴らす時刻がすでに過ぎたものは除く。
    fun upcoming(plans: List<DayPlan>, day: java.util.Date, now: Long = System.currentTimeMillis(),
                 running: Boolean = false): List<Item> {
        // 集中中は通知を出さない
        if (running) return emptyList()
        /**
         * Takes local midnight of day, and each plan's start is this base plus startMinutes, so
         * startMinutes 540 lands on 9:00 that day.
         */
        val base = Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return plans
            .filter { it.timed }
            .mapNotNull { plan ->
                val start = base + plan.startMinutes * 60_000L
                // Start 9:00 with LEAD 5 gives a firing time of 8:55, and a now of 8:55 or later
                // drops the item because the test is inclusive.
                val at = start - LEAD * 60_000L
                if (at <= now) null else Item(plan.id, plan.title, start, at)
            }
            .sortedBy { it.atMillis }
    }

    /// 開始時刻そのものに鳴らす件（予告の5分前ではなく時刻が当たった時に鳴らす）。
    fun arrivals(plans: List<DayPlan>, day: java.util.Date, now: Long = System.currentTimeMillis(),
                 running: Boolean = false): List<Item> {
        // 集中中は出さない
        if (running) return emptyList()
        val base = Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Same midnight base as upcoming, but the firing time equals the start, so an item is kept
        // only while its start is strictly in the future.
        return plans
            .filter { it.timed }
            .mapNotNull { plan ->
                val start = base + plan.startMinutes * 60_000L
                if (start <= now) null else Item(plan.id, plan.title, start, start)
            }
            .sortedBy { it.atMillis }
    }

    /// 開始時刻になったときの通知のタイトル（本文は {body}）。
    fun arrivalTitle(item: Item): String {
        // Format "%d:%02d" gives an unpadded hour and a two-digit minute, e.g. 9:05 or 14:30.
        val c = Calendar.getInstance().apply { timeInMillis = item.startMillis }
        return L("{0}　始める時刻です", String.format(
            "%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
    }

    /// 通知の本文（予定の名）。
    fun body(item: Item): String = item.title

    /// 通知の第1行。
    fun title(item: Item): String {
        val c = Calendar.getInstance().apply { timeInMillis = item.startMillis }
        return L("まもなく {0}", String.format("%d:%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
    }
}
