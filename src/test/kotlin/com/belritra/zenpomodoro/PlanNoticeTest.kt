/*
 * Checks when plan notices are armed and when they fire. A notice is armed only while idle and
 * with notices on. The warning comes five minutes before a plan, the arrival at its start, and day
 * prompts arm at whichever of the morning and evening hours comes next. DesktopSchedule is stopped
 * after each test so no timers outlive it.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Calendar
import java.util.Date

class PlanNoticeTest {
    /**
     * Set at construction so PlanNotice.title formats in Japanese even in tests that never call
     * startZen.
     */
    init { Lang.isJapanese = true }

    private val min = 60_000L

    @AfterEach
    fun quiet() = DesktopSchedule.stop()

    @Test
    fun aPlanSixMinutesAheadIsArmedAMinuteAheadOnlyWhenIdleAndOn(@TempDir dir: File) {
        val care = CoreTestCare()
        val zen = startZen(dir, care)
        val now = Date()
        val c = Calendar.getInstance().apply { time = now }
        val plan = DayPlan(title = "会う", startMinutes = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE] + 6, minutes = 25)
        zen.placePlan(plan, now)
        // begin plus runPending gets past the preparation into a sitting, and reset stops it.
        // These produce the third and fourth reports asserted next.
        zen.begin(Mode.Chore); care.runPending(); zen.engine.reset()
        // Zen が世話役へ渡す「座っているか」：始めたとき、予定を置いたとき、座ったとき、止めたとき
        assertEquals(listOf(false, false, true, false), care.noticeRuns)
        val soon = PlanNotice.upcoming(zen.days.note().plans, now, now.time).single()
        // The warning comes five minutes before a plan six minutes away, so it falls within the
        // next minute.
        assertTrue(soon.atMillis - now.time in 1..min)
        assertEquals(2, DesktopSchedule.applyPlans(listOf(plan), now, false, true))   // 予告と、その時刻
        assertEquals(0, DesktopSchedule.applyPlans(listOf(plan), now, true, true))
        assertEquals(0, DesktopSchedule.applyPlans(listOf(plan), now, false, false))
        // Two items are armed only when idle with notices on. A running sitting, notices off or an
        // untimed plan each arm none.
        assertEquals(0, DesktopSchedule.applyPlans(listOf(plan.copy(timed = false)), now, false, true))
    }

    @Test
    fun noticesLeadByFiveMinutesAndArrivalsOutliveThem() {
        val d = day("2031-05-05")
        val nine = DayPlan(id = "9", title = "九時", startMinutes = 540, minutes = 30)
        val eight = DayPlan(id = "8", title = "八時", startMinutes = 480, minutes = 30)
        val plans = listOf(nine, eight)
        // 540 and 480 minutes are 9:00 and 8:00. Their warnings at 535 and 475 come back ordered
        // by time, eight first even though it is listed second.
        assertEquals(listOf("8" to d.time + 475 * min, "9" to d.time + 535 * min),
            PlanNotice.upcoming(plans, d, d.time).map { it.planID to it.atMillis })
        val at855 = d.time + 535 * min
        assertEquals(emptyList<PlanNotice.Item>(), PlanNotice.upcoming(plans, d, at855))   // ちょうどの時刻は過ぎたもの
        val arrival = PlanNotice.arrivals(plans, d, at855).single()
        // At 8:55 the 9:00 start is still ahead, so it is the single arrival, at 540 minutes.
        assertEquals("9" to d.time + 540 * min, arrival.planID to arrival.atMillis)
        assertEquals("まもなく 9:00", PlanNotice.title(arrival))
    }

    @Test
    fun dayPromptsArmTheNearerOfMorningAndEvening() {
        val now = System.currentTimeMillis()
        // Takes today's 8:00 and 21:00, moves each to tomorrow if it has passed, and keeps the
        // earlier.
        val next = listOf(8, 21).minOf { h ->
            val c = Calendar.getInstance().apply {
                timeInMillis = now; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // Because of <=, an hour reached exactly counts as passed.
            if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
            c.timeInMillis
        }
        assertEquals(next, DesktopSchedule.applyPrompts(8, 21, true)?.time)
        // With prompts off nothing is armed and null comes back.
        assertNull(DesktopSchedule.applyPrompts(8, 21, false))
    }
}
