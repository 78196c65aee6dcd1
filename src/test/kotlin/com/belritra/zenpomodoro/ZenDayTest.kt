/*
 * Tests the day planner kept in days.json together with hand-written deeds in sessions.json, all
 * reached through a Zen app started on a temporary folder. Plans are placed with placeOnDay
 * (untimed) or placePlan, moved with movePlan, and removed with unplace or unplaceOn. Deeds are
 * added, updated and removed through Zen, then read back as DayDeed entries. Most tests reopen
 * DayNoteStore or SessionStore on the files to check what was saved. One test uses a Caretaker
 * whose onMain signals a queue, so it can wait for the calendar work behind movePlan.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ZenDayTest {
    @Test
    fun aDayIsPlannedMovedAndWritten(@TempDir dir: File) {
        val zen = startZen(dir)
        val today = Date()
        // Adding 86,400,000 ms gives the same time one day later.
        val tomorrow = Date(today.time + 86_400_000L)
        val task = zen.tasks.add("庭掃除")!!
        // The intention is stored trimmed, as the read-back shows.
        zen.days.setIntention("  ゆっくり ", today)
        zen.days.setReflection("よく歩いた", today)
        zen.placeOnDay(task, tomorrow)
        val plan = zen.days.note(tomorrow).plans.single()
        assertFalse(plan.timed)
        // 9 * 60 = 540 minutes after midnight, 09:00, for 45 minutes; moving to a time turns the
        // plan timed.
        zen.movePlan(plan.id, 9 * 60, 45, tomorrow)
        // A blank title is replaced by a default title, while start 90 and length 25 are kept as
        // given.
        zen.addDeed("  ", today, 90, 25)
        val days = DayNoteStore(File(dir, "days.json"))
        assertEquals("ゆっくり" to "よく歩いた", days.note(today).let { it.intention to it.reflection })
        val moved = days.note(tomorrow).plans.single()
        assertEquals(Triple(true, 540, 45), Triple(moved.timed, moved.startMinutes, moved.minutes))
        assertEquals(listOf(dayString(tomorrow)), zen.placedDays(task.id))
        // placedByTask maps each task id to the day it is placed on.
        assertEquals(mapOf(task.id to dayString(tomorrow)), zen.placedByTask())
        val deed = DayDeed.of(SessionStore(File(dir, "sessions.json")).records, today).single()
        // Deeds added by hand come back marked editable.
        assertEquals(listOf("只管", 90, 25, true), listOf(deed.title, deed.startMinutes, deed.minutes, deed.editable))
        zen.unplace(task.id)
        assertTrue(DayNoteStore(File(dir, "days.json")).note(tomorrow).plans.isEmpty())
    }

    @Test
    fun aTimedPlanTakesTheUntimedOnesPlaceAndTheNearestDayCounts(@TempDir dir: File) {
        val zen = startZen(dir)
        val (may3, may5) = day("2031-05-03") to day("2031-05-05")
        val task = zen.tasks.add("読む")!!
        zen.placeOnDay(task, may5)
        // A timed plan for the same task replaces its untimed copy on that day.
        zen.placePlan(DayPlan(taskID = task.id, title = "読む", startMinutes = 600, minutes = 30), may5)
        zen.placeOnDay(task, may5)                          // もう置いてあれば日だけの写しは足さない
        val walk = DayPlan(title = "散歩", startMinutes = 0, minutes = 20, timed = false)
        zen.placePlan(walk, may5); zen.placePlan(walk.copy(id = "W2"), may5)   // 事に繋がらない予定はいつも足す
        // The list holds the timed plan for the task, then the two walks with no task.
        assertEquals(listOf(true to task.id, false to null, false to null),
            zen.days.note(may5).plans.map { it.timed to it.taskID })
        zen.placeOnDay(task, may3)
        // Counting from 2031-05-01, the nearest placed day is May 3, although May 5 is placed too.
        assertEquals(mapOf(task.id to "2031-05-03"), zen.placedByTask(day("2031-05-01")))
        // Counting from May 4, only May 5 is returned, since May 3 lies before it.
        assertEquals(listOf("2031-05-05"), zen.placedDays(task.id, day("2031-05-04")))
        // unplaceOn removes only this task's plans on that day, leaving plans without a task.
        zen.unplaceOn(task.id, may5)
        assertEquals(listOf("散歩", "散歩"), DayNoteStore(File(dir, "days.json")).note(may5).plans.map { it.title })
    }

    @Test
    fun onlyHandWrittenDeedsAreRewrittenAndRemovalLeavesATombstone(@TempDir dir: File) {
        val zen = startZen(dir)
        val d = day("2031-05-05")
        // t0 is 8 hours and 1,234 ms after the start of the day, and the session lasts 300,500 ms,
        // just over five minutes.
        val t0 = d.time + 8 * 3_600_000L + 1_234
        val timer = zen.sessions.append(SessionRecord(Phase.Focus, "坐", t0, t0 + 300_500, true))
        zen.addDeed("写経", d, 600, 30)
        val hand = zen.sessions.records.last().id
        zen.updateDeed(timer, "書き換え", d, 0, 10)          // 機械の記録はそのまま
        // Worked: start 660 is kept, 0 minutes becomes 1, and the blank title keeps the deed's
        // original title.
        zen.updateDeed(hand, " ", d, 660, 0)                // 空の題は元の題、長さは少なくとも一分
        zen.removeDeed(timer)
        val back = SessionStore(File(dir, "sessions.json"))
        // all includes deleted records while records does not; the timer session kept its title
        // and gained a tombstone.
        assertEquals("坐", back.all.first { it.id == timer }.title)
        assertNotNull(back.all.first { it.id == timer }.deletedAt)
        val deed = DayDeed.of(back.records, d).single()
        assertEquals(listOf(hand, "写経", 660, 1, true), listOf(deed.id, deed.title, deed.startMinutes, deed.minutes, deed.editable))
        // records now holds only the hand-written deed, and its update stamped editedAt.
        assertNotNull(back.records.single().editedAt)
    }

    @Test
    fun movingAPlanRewritesItsCalendarEventAndAFailedWriteLeavesNoId(@TempDir dir: File) {
        val removed = mutableListOf<Long>()
        // The first calendar write returns event 12, and the second returns null.
        val ids = ArrayDeque(listOf<Long?>(12L, null))
        val landed = LinkedBlockingQueue<Unit>()
        val care = object : Caretaker by CoreTestCare() {
            // Runs the block in place, then signals the queue so the test can wait until the
            // move's calendar work has landed.
            override fun onMain(block: () -> Unit) { block(); landed.put(Unit) }
            override fun writePlan(plan: DayPlan, day: Date, calendarID: Long) = ids.removeFirst()
            override fun removeEvent(eventID: Long) { removed += eventID }
        }
        val zen = startZen(dir, care)
        // Sets the calendar id that is passed to writePlan.
        zen.settings.planCalendarID = 5
        val d = day("2031-05-05")
        val plan = DayPlan(title = "会う", startMinutes = 600, minutes = 30, eventID = "11")
        zen.days.addPlan(plan, d)
        zen.movePlan(plan.id, 660, 30, d)
        assertNotNull(landed.poll(5, TimeUnit.SECONDS))
        // The first move replaced event 11 with the new id 12.
        assertEquals("12", zen.days.note(d).plans.single().eventID)
        zen.movePlan(plan.id, 720, 30, d)                   // 暦へ書けなかった：古い予定は消え、印も残さない
        assertNotNull(landed.poll(5, TimeUnit.SECONDS))
        // Each move removed the event the plan held before it: 11, then 12.
        assertEquals(listOf(11L, 12L), removed)
        assertNull(zen.days.note(d).plans.single().eventID)
    }

    @Test
    fun aGuideLastsUntilTheNextShikunichi(@TempDir dir: File) {
        val days = startZen(dir).days
        // The guide is set on May 5 and stored trimmed.
        days.setGuide(" 急がず ", day("2031-05-05"))
        assertNull(days.currentGuide(day("2031-05-04")))
        // May 8 still shows the guide, while May 9 and May 4 on either side return null.
        assertEquals("急がず", days.currentGuide(day("2031-05-08")))
        assertNull(days.currentGuide(day("2031-05-09")))
    }

    @Test
    fun duplicatePlansAreHealedWhenTheFileLoads(@TempDir dir: File) {
        val file = File(dir, "days.json")
        file.writeText("""[{"day":"2031-05-05","plans":[
            {"id":"U","taskID":"T","title":"読む","startMinutes":0,"minutes":30,"timed":false},
            {"id":"A","taskID":"T","title":"読む","startMinutes":600,"minutes":30,"eventID":42},
            {"id":"B","taskID":"T","title":"読む","startMinutes":600,"minutes":30},
            {"id":"N","title":"散歩","startMinutes":0,"minutes":20,"timed":false}]}]""")
        // On load, the untimed copy U and the duplicate timed plan B for task T are dropped. A,
        // which carries an event id, and the unrelated N are kept.
        assertEquals(listOf("A", "N"), DayNoteStore(file).note(day("2031-05-05")).plans.map { it.id })
        // Reading the file a second time gives the same list, so the healed result is stable.
        assertEquals(listOf("A", "N"), DayNoteStore(file).note(day("2031-05-05")).plans.map { it.id })
    }
}
