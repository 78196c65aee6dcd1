/*
 * Shared helpers for the core tests: a Caretaker that runs main-thread work inline and queues
 * delayed work for the test to fire by hand, startZen, which boots Zen in a folder with sound off,
 * and useClock, which swaps Zen's engine for one driven by a test clock.
 */
package com.belritra.zenpomodoro

import java.io.File
import java.util.Date

/** 試しの世話役。onMain はその場で、after は控えておき、fire で鳴らす。 */
class CoreTestCare : Caretaker {
    class Later(val millis: Long, val block: () -> Unit)

    val pending = mutableListOf<Later>()
    var store: SyncStore? = null
    var syncs = false
    val noticeRuns = mutableListOf<Boolean>()

    override fun onMain(block: () -> Unit) = block()
    /**
     * The Later itself is the token, so cancel removes that exact entry from pending.
     */
    override fun after(millis: Long, block: () -> Unit): Any? = Later(millis, block).also { pending += it }
    override fun cancel(token: Any?) { pending.remove(token) }
    /**
     * Only the running flag is kept, so tests can assert the order of idle and running reports.
     */
    override fun planNotices(plans: List<DayPlan>, now: Date, running: Boolean, on: Boolean) { noticeRuns += running }
    override fun syncStore(): SyncStore? = store
    override val canSync: Boolean get() = syncs

    /** 控えた後の働きを、尽きるまで順に鳴らす。 */
    fun runPending() {
        // Each entry is removed before it runs, so work a block queues through after is also run
        // by this loop.
        while (pending.isNotEmpty()) pending.removeAt(0).block()
    }
}

/** main() と同じ形で始める。鐘と環境音は切っておく（音の口のある机でも鳴らさない）。 */
fun startZen(dir: File, care: Caretaker = CoreTestCare()): Zen {
    Lang.isJapanese = true
    val props = File(dir, "zenpomodoro.properties")
    // The file is written only when absent, so a folder prepared with its own properties keeps
    // them.
    if (!props.exists()) props.writeText("soundEnabled=false\nambience=none\n")
    return Zen(dir, DesktopPrefs(props), care).apply { start() }
}

/** Zen の時の流れを手で進められる機関に取り替える。Zen が start で繋いだ口はそのまま移す。 */
fun Zen.useClock(now: () -> Long): PomodoroEngine {
    val old = engine
    val e = PomodoroEngine(StoredTimings(settings), now)
    e.onSessionFinished = old.onSessionFinished
    e.onPhaseCompleted = old.onPhaseCompleted
    e.onRunChanged = old.onRunChanged
    // The engine field is replaced by reflection after the three callbacks are copied. Without the
    // copy, finished sessions, completed phases and run changes would no longer reach Zen.
    Zen::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(this, e)
    return e
}

fun day(key: String): Date = dateFromDayString(key)!!
