package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date
import java.util.TimerTask

/**
 * Runs the plan alarms and the daily prompts on the desktop.
 */
internal object DesktopSchedule {
    private const val PLAN_STALE_MINUTES = 5
    private const val PROMPT_STALE_HOURS = 2

    private var plans: java.util.Timer? = null
    private var prompts: java.util.Timer? = null

    /**
     * Arm all plan alarms for the given plans, replacing whatever was armed before.
     * Returns how many alarms were armed.
     */
    @Synchronized
    fun applyPlans(
        list: List<DayPlan>,
        now: Date,
        running: Boolean,
        on: Boolean,
    ): Int {
        plans?.cancel()
        plans = null

        if (!on) {
            return 0
        }

        val upcoming = PlanNotice.upcoming(list, now, now.time, running)
        val arriving = PlanNotice.arrivals(list, now, now.time, running)
        if (upcoming.isEmpty() && arriving.isEmpty()) {
            return 0
        }

        // Daemon thread, so pending alarms never keep the process alive.
        val timer = java.util.Timer("zen-plans", true)
        var scheduled = 0
        for (plan in upcoming) {
            // Advance notices lapse at the plan's start; arrival notices stay valid for 5 minutes
            // after it.
            if (at(timer, plan.atMillis, plan.startMillis) {
                    DesktopNotice.tell(PlanNotice.title(plan), PlanNotice.body(plan))
                }
            ) {
                scheduled++
            }
        }
        for (plan in arriving) {
            if (at(timer, plan.atMillis, plan.startMillis + PLAN_STALE_MINUTES * 60_000L) {
                    DesktopNotice.tell(PlanNotice.arrivalTitle(plan), PlanNotice.body(plan))
                }
            ) {
                scheduled++
            }
        }
        // A timer with nothing to run is cancelled so its thread ends and plans stays null.
        if (scheduled == 0) {
            timer.cancel()
        } else {
            plans = timer
        }
        return scheduled
    }

    /**
     * Fire [show] at [millis], unless that moment has already passed or the fire comes later
     * than [until]. Returns whether anything was scheduled.
     */
    private fun at(timer: java.util.Timer, millis: Long, until: Long, show: () -> Unit): Boolean {
        // Timer runs a past date at once, so such alarms are dropped here instead.
        if (millis <= System.currentTimeMillis()) {
            return false
        }

        timer.schedule(object : TimerTask() {
            override fun run() {
                // A task delayed past until, by sleep or by a slow task ahead of it on the timer
                // thread, is dropped.
                if (System.currentTimeMillis() > until) {
                    return
                }
                // Stay quiet while a session is running.
                val running = runCatching { Zen.instance.engine.state }.getOrNull() == RunState.Running
                if (running) {
                    return
                }
                show()
            }
        }, Date(millis))
        return true
    }

    /**
     * Arm the two daily prompts. Returns the earlier of the two, so the caller can report it.
     */
    @Synchronized
    fun applyPrompts(
        morningHour: Int,
        eveningHour: Int,
        on: Boolean,
    ): Date? {
        prompts?.cancel()
        prompts = null
        if (!on) {
            return null
        }

        val timer = java.util.Timer("zen-prompts", true)
        val morning = daily(timer, morningHour, "朝", "今日、大切にすること。")
        val evening = daily(timer, eveningHour, "暮", "今日、心に残ったこと。")

        prompts = timer
        return listOfNotNull(morning, evening).minByOrNull { it.time }
    }

    private fun daily(timer: java.util.Timer, hour: Int, title: String, body: String, after: Long? = null): Date? {
        val at = nextAt(hour, after ?: System.currentTimeMillis())
        // schedule throws on a cancelled timer; the chain then ends quietly and null is returned.
        return runCatching {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Skip a prompt that fires too late, then arm the next one.
                    val late = System.currentTimeMillis() - at.time
                    // Two hours of grace: a 7:00 prompt that runs at 9:30 is skipped.
                    if (late <= PROMPT_STALE_HOURS * 3_600_000L) {
                        DesktopNotice.tell(L(title), L(body))
                    }
                    // Chaining from the planned time, not the clock, arms the next day's hour;
                    // after a long gap each missed day fires at once, is skipped as stale, and
                    // re-arms.
                    daily(timer, hour, title, body, at.time + 60_000)
                }
            }, at)
            at
        }.getOrNull()
    }

    /** The next moment at `hour:00` that is strictly after [after], today or tomorrow. */
    private fun nextAt(hour: Int, after: Long): Date {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = after
        // Out-of-range hours clamp, so 25 means 23:00 and -1 means 0:00.
        calendar.set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (calendar.timeInMillis <= after) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return calendar.time
    }

    /** Cancel everything. */
    @Synchronized
    fun stop() {
        plans?.cancel()
        plans = null
        prompts?.cancel()
        prompts = null
    }
}
