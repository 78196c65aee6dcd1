package com.belritra.zenpomodoro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max

/// 秒数を、今日の集計の「記録1行」のラベルにする。
/// 1分に満たないものは分へ丸めると 0 になるので、その旨を伝えて残す。
fun tallyLabel(seconds: Long): String =
    if (seconds < 60) "1分に満たず" else estimateLabelJa(minutesOf(seconds))

/// 秒を、分の数へ四捨五入して変える。
fun minutesOf(seconds: Long): Int = Math.round(seconds / 60.0).toInt()

/// 分数を「何分・何時間・何時間何分」のラベルにする（表示言語に合わせる）。
fun estimateLabel(minutes: Int): String = when {
    minutes < 60 -> L("{0}分", minutes)
    minutes % 60 == 0 -> L("{0}時間", minutes / 60)
    else -> L("{0}時間{1}分", minutes / 60, minutes % 60)
}

/**
 * Always uses the Japanese units, whatever the display language, unlike `estimateLabel`.
 */
private fun estimateLabelJa(minutes: Int): String = when {
    minutes < 60 -> "${minutes}分"
    minutes % 60 == 0 -> "${minutes / 60}時間"
    else -> "${minutes / 60}時間${minutes % 60}分"
}

/// 残り時間の表示（m:ss、時に渡る時は h:mm:ss）。
fun formatSpan(seconds: Long): String {
    // Negative seconds show as "0:00". For example, 3725 becomes "1:02:05" and 125 becomes "2:05".
    // In the m:ss form the fourth argument goes unused.
    val s = maxOf(0L, seconds)
    return String.format(
        if (s >= 3600) "%d:%02d:%02d" else "%d:%02d",
        if (s >= 3600) s / 3600 else s / 60,
        if (s >= 3600) (s % 3600) / 60 else s % 60,
        s % 60
    )
}

/**
 * Source-of-truth state machine for the active timer. Wall-clock based (`now` is injectable):
 * a frozen display state never means a frozen clock.
 */
class PomodoroEngine(
    private val timings: Timings,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    var mode by mutableStateOf<Mode?>(null); private set
    var phase by mutableStateOf(Phase.Focus); private set
    var state by mutableStateOf(RunState.Idle); private set
    var taskTitle by mutableStateOf("")
    var index by mutableStateOf(0); private set

    /** Round titles for modes that use rounds (set when a mode is chosen). */
    var rounds = emptyList<String>()
        private set
    private var clockPlanned: Long? = null

    // --- Run bookkeeping ------------------------------------------------------------------------
    var workedSeconds by mutableStateOf(0L); private set // settled seconds of the current interval
    private var runningSince: Long? = null          // wall-clock ms when running; null when paused
    var clock by mutableStateOf(now()); private set // last observed wall-clock time

    // Set when a chosen mode runs to completion.
    var finished by mutableStateOf<Finished?>(null); private set

    // Tally of the plan's focus intervals; reset whenever a new plan starts.
    private var planFocusCount = 0
    private var planFocusSeconds = 0L

    /** Fired for every interval that accrued time. */
    var onSessionFinished: ((SessionRecord) -> Unit)? = null

    /** Fired whenever an interval finishes. */
    var onPhaseCompleted: ((Phase) -> Unit)? = null

    var onRunChanged: (() -> Unit)? = null

    // --- Encore: append one more pass of the sequence ---------------------------------------------
    var encores by mutableStateOf(0); private set

    // A clock-following duration, taken from ClockRhythm when the mode is chosen and at each phase
    // change, takes precedence over timings.
    val plannedSeconds: Long get() = clockPlanned ?: timings.duration(phase, mode)

    /** Seconds left, or null for open-ended modes. */
    val remainingSeconds: Long?
        get() = if (mode?.isOpenEnded == true) null else max(plannedSeconds - elapsedSeconds, 0L)

    // Whole seconds only: the running part truncates, so 2,500 ms since start adds 2 s. Taking
    // max(now(), clock) keeps elapsed from dropping below the last observed time if the wall clock
    // steps backwards.
    val elapsedSeconds: Long
        get() = runningSince?.let { start ->
            workedSeconds + (max(now(), clock) - start) / 1000
        } ?: workedSeconds

    fun choose(mode: Mode, rounds: List<String> = emptyList()) {
        finished = null
        planFocusCount = 0; planFocusSeconds = 0
        this.mode = mode
        this.rounds = rounds; index = 0; encores = 0
        // Falls back to Focus when the plan yields no first step.
        phase = plannedPhase(0, mode) ?: Phase.Focus
        applyRoundTitle()
        clockPlanned = if (mode.followsClock) ClockRhythm.remainingSeconds() else null
        beginRun()
    }

    private fun plannedPhase(at: Int, mode: Mode): Phase? = when {
        mode.usesRounds ->
            if (at in 0 until max(rounds.size * 2 - 1, 1)) {
                if (at % 2 == 0) Phase.Focus else Phase.ShortBreak
            } else null
        mode.followsClock -> ClockRhythm.phaseAt()
        !mode.sequence.isNullOrEmpty() -> {
            val base = mode.sequence!!
            // The sequence repeats 1 + encores times. With a 3-phase sequence and one encore there
            // are 6 steps, and step 4 is base[1].
            if (at in 0 until base.size * (1 + encores)) base[at % base.size] else null
        }
        else -> mode.phaseAt(at, mode.sessions(timings))
    }

    /** Whether the plan still has a step after the current one. */
    val hasEncore
        get() = mode?.let { plannedPhase(index + 1, it) } != null

    /** Encore is available only on sequence modes, and only during a break. */
    val canEncore get() = mode?.sequence != null && phase != Phase.Focus

    fun toggleEncore() {
        if (!canEncore) return
        // Removes an encore while a later step exists, never going below zero, and otherwise adds
        // one. hasEncore itself reads encores, so each call flips it.
        encores = if (hasEncore) max(encores - 1, 0) else encores + 1
        onRunChanged?.invoke()
    }

    private fun applyRoundTitle() {
        if (mode?.usesRounds == true && phase == Phase.Focus) {
            // index / 2 maps a step to its round. Break steps leave the previous title in place.
            rounds.getOrNull(index / 2)?.let { taskTitle = it }
        }
    }

    // --- Round advancement ------------------------------------------------------------------------

    val hasNextRound get() = mode?.usesRounds == true && index / 2 + 1 < rounds.size

    val nextRoundTitle get() =
        if (mode?.usesRounds == true && phase == Phase.ShortBreak) rounds.getOrNull(index / 2 + 1) else null
    /** Title of the round whose break is running. */
    val lastRoundTitle get() =
        if (mode?.usesRounds == true && phase == Phase.ShortBreak) rounds.getOrNull(index / 2) else null

    /**
     * Settle the current interval and jump to the next round's focus, which starts right away.
     * No-op for modes without rounds.
     */
    fun nextRound(completed: Boolean) {
        val current = mode ?: return
        if (!current.usesRounds) return
        settle()
        val runEnd = now(); val worked = workedSeconds
        if (worked > 0) {
            if (phase == Phase.Focus) { planFocusCount += 1; planFocusSeconds += worked }
            // The start time is rebuilt from the settled whole seconds, so it can sit up to a
            // second later than the real start.
            onSessionFinished?.invoke(SessionRecord(phase, taskTitle.ifBlank { phase.label }, runEnd - worked * 1000, runEnd, completed))
        }
        workedSeconds = 0
        // Rounds down to the current round's focus step and moves one round on. Index 0 or 1 both
        // give 2, so a round's break is skipped when jumping from its focus.
        val next = (index / 2 + 1) * 2
        val nextPhase = plannedPhase(next, current)
        if (nextPhase == null) {
            finished = Finished(current, taskTitle.trim(), planFocusCount, planFocusSeconds)
            // The result stays in finished until dismissFinished, choose, restAndRepeat or reset
            // clears it.
            state = RunState.Idle; mode = null; index = 0; phase = Phase.Focus
            onRunChanged?.invoke()
            return
        }
        index = next; phase = nextPhase
        applyRoundTitle()
        beginRun()
    }

    fun start() { if (mode == null) return; if (state == RunState.Running) return; beginRun() }

    private fun beginRun() {
        runningSince = now(); clock = now(); state = RunState.Running
        onRunChanged?.invoke()
    }
    fun pause() {
        if (state != RunState.Running) return
        settle(); state = RunState.Paused
        onRunChanged?.invoke()
    }

    private fun settle() {
        // Truncates the sub-second remainder, so each pause drops up to 999 ms. A 1.9 s run
        // settles as 1 s.
        runningSince?.let { workedSeconds += (now() - it) / 1000 }
        runningSince = null
    }

    /** Reveal progress. Finishes the interval when its duration has elapsed. */
    fun tick() {
        if (state != RunState.Running) return
        clock = now()
        val remaining = remainingSeconds ?: return // open-ended modes don't self-finish
        if (remaining <= 0) finish(completed = true)
    }

    /**
     * Move to the next interval. [completed] says whether the current one was finished (drives the
     * completion record). Also serves as "jump to the next interval".
     */
    fun finish(completed: Boolean) {
        val current = mode ?: return
        settle()
        val runEnd = now(); val worked = workedSeconds
        // A focus interval counts toward the plan tally only if at least one whole second settled.
        if (worked > 0 && phase == Phase.Focus) { planFocusCount += 1; planFocusSeconds += worked }
        if (worked > 0) onSessionFinished?.invoke(SessionRecord(phase, taskTitle.ifBlank { phase.label }, runEnd - worked * 1000, runEnd, completed))
        onPhaseCompleted?.invoke(phase)
        workedSeconds = 0
        // An index of -1 marks the rest from restAndRepeat. Finishing it starts the plan's first
        // phase at once, ignoring the auto-start settings.
        if (index < 0) {
            // Rest-and-repeat isn't part of any plan: focus starts immediately.
            index = 0; phase = plannedPhase(0, current) ?: Phase.Focus; applyRoundTitle(); beginRun()
            return
        }
        index += 1
        val nextPhase = plannedPhase(index, current)
        if (nextPhase == null) {
            finished = Finished(current, taskTitle.trim(), planFocusCount, planFocusSeconds, endedWithBreak = phase != Phase.Focus)
            state = RunState.Idle; mode = null; index = 0; phase = Phase.Focus
            onRunChanged?.invoke()
            return
        }
        phase = nextPhase
        applyRoundTitle()
        // Clock-following modes re-align to the time of day for the new phase.
        clockPlanned = if (current.followsClock) ClockRhythm.remainingSeconds() else null

        // Modes that advance automatically override both auto-start settings.
        val auto = current.advancesAutomatically ||
            if (nextPhase == Phase.Focus) timings.autoStartFocus else timings.autoStartBreak
        // Without auto-start, the new phase waits paused at zero elapsed.
        if (auto) beginRun() else { state = RunState.Paused; onRunChanged?.invoke() }
    }

    /**
     * Rest and repeat: start a fresh plan of [mode] with a rest first; finishing the rest starts
     * the plan's first phase.
     */
    fun restAndRepeat(mode: Mode) {
        finished = null
        planFocusCount = 0; planFocusSeconds = 0
        workedSeconds = 0; encores = 0
        this.mode = mode
        index = -1 // sentinel: the rest isn't part of any plan
        phase = Phase.ShortBreak
        beginRun()
    }

    fun dismissFinished() { finished = null }

    /** Skip to the next interval; only open-ended modes count the skipped one as completed. */
    fun skip() { if (mode == null) return; finish(completed = mode?.isOpenEnded ?: false) }

    /** Discard the current interval's time and stop. */
    fun rewind() {
        if (mode == null) return
        if (state == RunState.Idle) return
        // Mode and phase are kept, so start() reruns the same interval from zero.
        runningSince = null; workedSeconds = 0; state = RunState.Idle
        onRunChanged?.invoke()
    }

    /** Stop everything. Logs a partial session if real time had accrued first. */
    fun reset() {
        finished = null
        // Runs only if time settled or a run is in progress. A run under one second settles to
        // zero and logs nothing.
        if (state != RunState.Idle && workedSeconds + (if (runningSince != null) 1 else 0) > 0) {
            settle()
            if (workedSeconds > 0) {
                val runEnd = now()
                onSessionFinished?.invoke(SessionRecord(phase, taskTitle.ifBlank { phase.label }, runEnd - workedSeconds * 1000, runEnd, completed = false))
            }
        }
        runningSince = null; workedSeconds = 0; index = 0; encores = 0; phase = Phase.Focus; mode = null; state = RunState.Idle
        onRunChanged?.invoke()
    }

    /**
     * A run that finished. [focusCount]/[focusSeconds] tally the focus intervals across the whole
     * plan, and [endedWithBreak] records that the plan closed on a rest instead of a focus.
     */
    data class Finished(
        val mode: Mode,
        val title: String,
        val focusCount: Int,
        val focusSeconds: Long,
        val endedWithBreak: Boolean = false,
    )
}
