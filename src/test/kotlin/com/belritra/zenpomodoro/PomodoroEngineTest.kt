/*
 * Runs PomodoroEngine through Zen with a clock t that the test moves by hand. Each test advances t
 * and calls tick, skip, pause or the Zen actions, then checks the phase, the run state, the
 * finished summary and the records in sessions.json. The modes covered are Quick with an encore,
 * Open, Chore, Rounds, restarting a finished plan, and Clock, whose phases follow the wall clock.
 * The preparation's delay waits in CoreTestCare's queue until runPending fires it.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Calendar
import kotlin.math.abs

class PomodoroEngineTest {
    private val min = 60_000L
    private var t = 1_900_000_000_123L   // 分の境にない時刻：機械の記録は手書きに見えない

    /**
     * Reduces each stored record to its phase, title and whole seconds, paired with whether it
     * completed; every test compares this shape.
     */
    private fun saved(dir: File) = SessionStore(File(dir, "sessions.json")).records
        .map { Triple(it.phase, it.title, it.asRecord().seconds) to it.completed }

    @Test
    fun quickSittingPreparesThenSitsWalksAndTakesAnEncore(@TempDir dir: File) {
        val care = CoreTestCare()
        val zen = startZen(dir, care)
        val engine = zen.useClock { t }
        // The title given to dwell is the one the finished summary and every record below carry.
        zen.dwell("写経")
        zen.begin(Mode.Quick)
        assertEquals(Preparation.Body, zen.preparing?.step)
        // The preparation waits in a single queued delay of 4000 ms. runPending then runs every
        // step, including the ones each step queues in turn.
        assertEquals(4000L, care.pending.single().millis)
        care.runPending()                       // 調身・調息・調心、そして坐へ
        assertNull(zen.preparing)
        assertEquals(Phase.Focus to RunState.Running, engine.phase to engine.state)
        // Twenty-five minutes ends the focus, and tick moves into the short break while staying
        // Running.
        t += 25 * min; engine.tick()
        assertEquals(Phase.ShortBreak to RunState.Running, engine.phase to engine.state)
        engine.toggleEncore()                   // 経行の間に「つづけて坐る」
        t += 5 * min; engine.tick()
        assertEquals(Phase.Focus, engine.phase)
        t += 25 * min; engine.tick(); t += 5 * min; engine.tick()
        // Two focuses of 1500 s make 3000 focus seconds. The encore added the second sitting, and
        // the plan ended on a break.
        assertEquals(PomodoroEngine.Finished(Mode.Quick, "写経", 2, 3000, endedWithBreak = true), engine.finished)
        assertNull(engine.mode)
        val focus = Triple("focus", "写経", 1500L) to true
        val walk = Triple("shortBreak", "写経", 300L) to true
        assertEquals(listOf(focus, walk, focus, walk), saved(dir))
    }

    @Test
    fun openAndChoreEndTheirOwnWaysAndStoppingEarlyKeepsOnlyWholeSeconds(@TempDir dir: File) {
        val care = CoreTestCare()
        val zen = startZen(dir, care)
        val engine = zen.useClock { t }
        zen.begin(Mode.Open); care.runPending()
        t += 120 * min; engine.tick()
        assertNull(engine.remainingSeconds)     // 任運は自ら終わらない
        assertEquals(RunState.Running, engine.state)
        engine.skip()                           // やめたところで済んだことになる
        assertEquals(Mode.Open, engine.finished?.mode)
        zen.begin(Mode.Chore)                   // 終えて五分のうちは正座を挟まない
        assertNull(zen.preparing)
        t += 90_000; engine.pause(); t += 10 * min; engine.start()
        // Counted time: 90 s before the pause plus 30 s after restarting is 120 s. The ten paused
        // minutes and the trailing 500 ms are dropped, and stopping early stores completed =
        // false.
        t += 30_500; engine.skip()              // 止めていた間と端の半秒は数えず、済んだことにもならない
        assertEquals(120L, engine.finished?.focusSeconds)
        zen.begin(Mode.Chore)
        t += min; engine.rewind()               // 戻すと時は捨て、型は残る
        assertEquals(Mode.Chore to RunState.Idle, engine.mode to engine.state)
        // 999 ms is under a second, so reset leaves no record; the list below has no entry for it.
        engine.start(); t += 999; engine.reset() // 一秒に満たなければ何も残さない
        zen.begin(Mode.Chore)
        t += 10 * min; engine.tick()            // 小坐は十分で自ら終わる
        assertNull(engine.mode)
        // 120 minutes of Open gives 7200 s, completed. The stopped Chore gives 120 s, not
        // completed, and the full ten-minute Chore gives 600 s, completed. No title was given in
        // this test, and each record carries 味わう.
        assertEquals(listOf(Triple("focus", "味わう", 7200L) to true, Triple("focus", "味わう", 120L) to false,
            Triple("focus", "味わう", 600L) to true), saved(dir))
    }

    @Test
    fun roundsVisitTheTasksInTurn(@TempDir dir: File) {
        val care = CoreTestCare()
        val zen = startZen(dir, care)
        val engine = zen.useClock { t }
        val wash = zen.tasks.add("洗濯")!!
        zen.tasks.add("返信")
        zen.beginRounds(listOf(" ", ""))        // 題が残らなければ始めない
        assertNull(zen.preparing)
        // The entries are trimmed and the blank one dropped, leaving 洗濯 then 返信 as the rounds.
        zen.beginRounds(listOf(" 洗濯 ", " ", "返信")); care.runPending()
        assertEquals(Mode.Rounds to "洗濯", engine.mode to engine.taskTitle)
        t += 10 * min; engine.tick()            // ひと区切りの後に一分の経行
        // During the break, nextRoundTitle already names the following task.
        assertEquals(Phase.ShortBreak to "返信", engine.phase to engine.nextRoundTitle)
        // Completing during the break marks 洗濯 done, stores 30 s of break as completed, and starts
        // 返信's focus at once.
        t += 30_000; zen.completeAndReturn()    // 了：作務を終え、すぐ次の輪へ
        assertEquals(Phase.Focus to "返信", engine.phase to engine.taskTitle)
        t += 2 * min; zen.putDown()             // 最後の輪で手を離すと止まり、題も空に
        assertEquals(null to "", engine.mode to engine.taskTitle)
        val tasks = TaskStore(File(dir, "tasks.json"))
        assertTrue(tasks.find(wash.id)!!.completedAt != null)
        assertEquals(listOf("返信"), tasks.open.map { it.title })
        // The last focus was put down after two minutes, so it is stored as 120 s, not completed.
        assertEquals(listOf(Triple("focus", "洗濯", 600L) to true, Triple("shortBreak", "洗濯", 30L) to true,
            Triple("focus", "返信", 120L) to false), saved(dir))
    }

    @Test
    fun restAndRepeatRunsThePlanOnceMoreFromItsFirstRound(@TempDir dir: File) {
        val engine = startZen(dir).useClock { t }
        engine.choose(Mode.Quick)
        engine.skip(); engine.toggleEncore()    // 経行で「つづけて坐る」を足して、二巡りで終える
        // One phase per skip: focus, the break where the encore is added, the extra focus, and its
        // break, which ends the plan.
        engine.skip(); engine.skip(); engine.skip()
        assertEquals(Mode.Quick, engine.finished?.mode)
        engine.restAndRepeat(Mode.Quick)        // 休んでから、足したぶんは持ち越さず一巡り
        // Three skips finish it again: the rest, one focus and its break. This shows the encore
        // was not carried over.
        engine.skip(); engine.skip(); engine.skip()
        assertEquals(Mode.Quick, engine.finished?.mode)
        engine.choose(Mode.Rounds, listOf("洗濯", "返信"))
        engine.skip(); engine.skip(); engine.skip()
        engine.restAndRepeat(Mode.Rounds); engine.skip()
        // After the rest, one skip lands on the first task's focus, not where the rounds left off.
        assertEquals(Phase.Focus to "洗濯", engine.phase to engine.taskTitle)
    }

    @Test
    fun clockSitsFromEachHalfHourAndNeverEnds(@TempDir dir: File) {
        // Calendar months count from zero, so 4 is May.
        fun at(h: Int, m: Int, s: Int) = Calendar.getInstance().apply { set(2031, 4, 5, h, m, s); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(Phase.Focus to 870L, ClockRhythm.phaseAt(at(12, 10, 30)) to ClockRhythm.remainingSeconds(at(12, 10, 30)))
        // Focus runs 25 minutes from each :00 and :30 and the break fills the rest. At 12:10:30,
        // 870 s remain until 12:25. At 12:57, 180 s of break remain until 13:00.
        assertEquals(Phase.ShortBreak to 180L, ClockRhythm.phaseAt(at(12, 57, 0)) to ClockRhythm.remainingSeconds(at(12, 57, 0)))
        val care = CoreTestCare()
        val zen = startZen(dir, care)
        val engine = zen.useClock { t }
        zen.begin(Mode.Clock); care.runPending()
        val planned = engine.plannedSeconds
        assertEquals(ClockRhythm.phaseAt(), engine.phase)
        // The engine's planned length may differ by up to 2 seconds from
        // ClockRhythm.remainingSeconds() read just after it.
        assertTrue(abs(planned - ClockRhythm.remainingSeconds()) <= 2)
        t += planned * 1000; engine.tick()
        assertEquals(Mode.Clock to RunState.Running, engine.mode to engine.state)
        // After the planned seconds the phase ends but Clock mode keeps running. Only that one
        // phase is saved, with its planned length.
        assertEquals(listOf(planned), saved(dir).map { it.first.third })
    }
}
