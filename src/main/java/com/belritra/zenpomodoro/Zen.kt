/*
 * Zen builds the task, session and day-note stores, the settings and the pomodoro engine in
 * start(), and sends every outside effect (timers, calendar writes, notices, sync storage) through
 * care. Starting a mode goes through begin, which may first run a timed sequence of preparation
 * steps before startEngine gives the engine the mode and any pending round titles. A sweep state
 * machine walks a snapshot of quiet tasks one at a time, recording keep or set-aside for each.
 * Plans and hand-written deeds are changed in the stores on the calling thread, while calendar
 * writes run on background threads and post the returned event ids back through care.onMain. Any
 * change to the three stores or the settings schedules a debounced sync, and syncNow uses a locked
 * flag so that runs never overlap.
 */
package com.belritra.zenpomodoro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.math.max

/**
 * アプリの中心。帳面と状態機械を持ち、外への働きは[care]を通して頼む。
 *
 * @param filesDir 帳面（JSON）をしまう場所。
 * @param prefs 設定をしまう小さな箱。
 * @param care 外への働き。既定は何もしない[QuietCaretaker]。
 */
class Zen(
    val filesDir: File,
    private val prefs: Prefs,
    val care: Caretaker = QuietCaretaker,
) {
    /** アプリが握る帳面と状態機械。[start]で一度だけ作る。 */
    lateinit var settings: Settings
        private set
    lateinit var tasks: TaskStore
        private set
    lateinit var sessions: SessionStore
        private set
    lateinit var days: DayNoteStore
        private set
    lateinit var engine: PomodoroEngine
        private set

    /**
     * Built in start after the stores and settings; the lambda stores whatever value it is handed
     * into settings.lastSyncedAt.
     */
    lateinit var sync: SyncService
        private set

    /** 事を始める前の正座。いまの一歩と、開いた後に座る事。 */
    data class Preparing(val mode: Mode, val step: Preparation)

    /** 正座の、いまの一歩。null なら正座の間ではない。 */
    var preparing: Preparing? by mutableStateOf(null)
        /**
         * Compose state, so the preparation screen recomposes on each step; only begin,
         * advancePreparation, skipPreparation and cancelPreparation change it.
         */
        private set

    /** 最後に打ち終えた時刻。正座が要るかを測るのに使う。 */
    private var lastRunEnded: Long? = null

    /** 輪で座るときに、次に渡す題の並び。 */
    private var pendingRounds: List<String> = emptyList()

    /**
     * Trims each title and drops blank ones, so [" a ", "", "b"] becomes ["a", "b"]; if nothing
     * remains, nothing starts and any earlier pendingRounds stays as it was.
     */
    fun beginRounds(titles: List<String>) {
        val cleaned = titles.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return
        pendingRounds = cleaned
        begin(Mode.Rounds)
    }

    /**
     * Only modes with usesRounds receive the pending titles, but the list is cleared either way so
     * a later begin cannot reuse it; after a preparation this runs only once the steps end or are
     * skipped.
     */
    private fun startEngine(mode: Mode) {
        engine.choose(mode, if (mode.usesRounds) pendingRounds else emptyList())
        pendingRounds = emptyList()
    }

    /** 事を始める。要るなら先に正座を挟む。 */
    fun begin(mode: Mode) {
        // The chime sounds before the check, so it plays whether or not preparation is inserted.
        Chime.opened()
        // lastRunEnded stays null until onSessionFinished first fires, and Preparation.needed
        // decides from that value.
        if (settings.prepares && Preparation.needed(lastRunEnded)) {
            preparing = Preparing(mode, Preparation.first)
            flowPreparation()
            return
        }
        startEngine(mode)
    }

    /** いまの一歩の秒数が過ぎたら、まだ同じ一歩にいるときだけ次へ進む。 */
    private fun flowPreparation() {
        val current = preparing ?: return
        val step = current.step
        // The step is captured now so the delayed callback can tell whether the user has moved on
        // in the meantime.
        care.after((step.seconds * 1000).toLong()) {
            // After an advance, skip or cancel, preparing holds a different step or null, so the
            // stale timer does nothing.
            if (preparing?.step == step) advancePreparation()
        }
    }

    /** 次の一歩があればそれへ、なければ事を始める。 */
    fun advancePreparation() {
        val prep = preparing ?: return
        // Each new step re-arms flowPreparation, so the timed chain continues until a step has no
        // next; a manual advance re-arms too, and the older timer is ignored by the guard.
        val next = prep.step.next
        if (next != null) {
            preparing = prep.copy(step = next)
            Chime.preparationAdvanced()
            flowPreparation()
        } else {
            preparing = null
            startEngine(prep.mode)
        }
    }

    /** 正座を飛ばして、すぐに事を始める。 */
    fun skipPreparation() {
        val prep = preparing ?: return
        // Cleared before the engine starts so any pending step timer finds null and stops.
        preparing = null
        startEngine(prep.mode)
    }

    /** 正座をやめる。事は始めない。 */
    fun cancelPreparation() {
        // The chosen mode is dropped, but pendingRounds stays until the next startEngine.
        preparing = null
    }

    /** 改まりの歩み。 */
    enum class SweepStep { Opening, Looking, Asking, Tidying, Resting, Standing }

    /**
     * null means no sweep is running; invitesShikunichi, advanceSweep and answerSweep all read it.
     */
    var sweeping: SweepStep? by mutableStateOf(null)
        private set
    var sweepTargets: List<ZenTask> by mutableStateOf(emptyList())
        private set
    /**
     * Position in sweepTargets; sweepingTask uses getOrNull, so an index past the end gives null.
     */
    var sweepIndex by mutableIntStateOf(0)
        private set

    /** 用語集を開く頼み。数が増えるたびに画面が開く。 */
    var glossaryRequest by mutableStateOf(0)
        private set
    fun openGlossary() { glossaryRequest++ }

    /**
     * True only when no sweep is running and today is not yet swept, and either
     * Shikunichi.isToday() or there is no current guide but an earlier one exists.
     */
    val invitesShikunichi: Boolean get() =
        sweeping == null && !days.isSwept() &&
            (Shikunichi.isToday() || (guide == null && days.lastGuide() != null))

    val prefsForAuth: Prefs get() = prefs

    /**
     * Takes its date range from lookback, so words and summary cover the same days; the summary is
     * rebuilt on each read.
     */
    val lookbackWords: List<Lookback.DayWords>
        get() {
            val s = lookback
            return Lookback.words(days.all.toList(), s.from, s.to)
        }

    /**
     * Recomputed on every read from all session records, all tasks and the last swept day; nothing
     * is cached.
     */
    val lookback: Lookback.Summary
        get() = Lookback.summary(sessions.records, tasks.all.toList(), days.lastSwept())

    fun advanceSweep() {
        // Looking skips Asking when there are no targets; Resting, Standing and null all lead to
        // Standing.
        sweeping = when (sweeping) {
            SweepStep.Opening -> SweepStep.Looking
            SweepStep.Looking -> if (sweepTargets.isEmpty()) SweepStep.Tidying else SweepStep.Asking
            SweepStep.Asking -> SweepStep.Tidying
            SweepStep.Tidying -> SweepStep.Resting
            else -> SweepStep.Standing
        }
    }

    /** いま問うている事を、残すか脇へ置くか。尽きたら片付けへ進む。 */
    fun answerSweep(keep: Boolean) {
        // With no task at the current index (an empty or finished list) the answer is ignored.
        val task = sweepingTask ?: return
        if (keep) tasks.markReviewed(task.id) else tasks.setAside(task.id)
        // With 3 targets, the third answer makes the index 3, which is at least 3, so the sweep
        // moves on to Tidying.
        sweepIndex++
        if (sweepIndex >= sweepTargets.size) sweeping = SweepStep.Tidying
    }

    /** 改まりを終える。導きの言葉があれば今日にしたためる。 */
    fun endSweep(guide: String) {
        // A blank guide leaves today's guide unchanged, but the day is still marked swept.
        val g = guide.trim()
        if (g.isNotEmpty()) days.setGuide(g)
        days.markSwept()
        sweeping = null
    }

    fun cancelSweep() { sweeping = null }

    val sweepingTask: ZenTask? get() = sweepTargets.getOrNull(sweepIndex)

    /**
     * Requires a Shikunichi day, no sweep yet today, and at least one entry in tasks.tasks.
     */
    val needsSweep: Boolean get() = Shikunichi.isToday() && !days.isSwept() && tasks.tasks.isNotEmpty()

    fun beginSweep() {
        // toList copies the tasks, so store changes made during the sweep do not shift the list
        // being walked.
        sweepTargets = Sweep.quiet(tasks.all.toList())
        sweepIndex = 0
        sweeping = SweepStep.Opening
    }

    /**
     * True only during a running short break with sound enabled.
     */
    val dimsInKinhin: Boolean get() =
        engine.phase == Phase.ShortBreak && engine.state == RunState.Running && settings.soundEnabled

    val guide: String? get() = days.currentGuide()

    val lastGuideText: String? get() = days.lastGuide()?.first

    val encoreTitle: String
        get() = if (engine.hasEncore) L("やめておく") else L("つづけて坐る")

    val encoreHelp: String
        get() = if (engine.hasEncore) L("歩き終えたら、そのまま次の坐へ入ります")
            else L("いま決めれば、止まらずに続けられます")

    val roundsToDwell: List<String>
        get() {
            // Titles of open and daily tasks; round titles whose task is gone are dropped.
            val live = (tasks.open + tasks.daily).map { it.title }.toSet()
            // Keeps the engine's round order and removes repeated titles.
            return engine.rounds.filter { it in live }.distinct()
        }

    /**
     * Clears the finished state and resets the engine before setting the title; dwell alone does
     * not start a run, while stay then calls begin, so preparation can still apply.
     */
    fun dwell(title: String) {
        engine.dismissFinished()
        engine.reset()
        engine.taskTitle = title
    }

    fun stay(title: String) {
        dwell(title)
        begin(Mode.Quick)
    }

    /** 予定を日に置く。時刻のある予定は、同じ事の時刻なしの予定と入れ替わる。 */
    fun placePlan(plan: DayPlan, day: Date) {
        val taskId = plan.taskID
        // Plans without a task id are always added.
        if (taskId != null) {
            val existing = days.note(day).plans
            if (plan.timed) {
                // Example: a task already has an untimed plan that day; placing a timed plan
                // removes the untimed one, along with its calendar event, before adding.
                existing.firstOrNull { it.taskID == taskId && !it.timed }?.let { removePlan(it.id, day) }
            } else if (existing.any { it.taskID == taskId }) return
        }
        // An untimed plan for a task already on that day, timed or not, returned above without
        // reaching here.
        days.addPlan(plan, day)
        val calendarId = settings.planCalendarID
        // Only timed plans go to the plan calendar; an id of 0 means none is chosen.
        if (plan.timed && calendarId != 0L) {
            Thread {
                val id = care.writePlan(plan, day, calendarId)
                // Re-reads the day's plans on the main thread so edits made meanwhile are kept; if
                // the plan is gone by then, the map changes nothing.
                if (id != null) care.onMain { days.replacePlans(days.note(day).plans.map { if (it.id == plan.id) it.copy(eventID = id.toString()) else it }, day) }
            }.start()
        }
    }

    /**
     * Placed as an untimed 30-minute plan starting at minute 0.
     */
    fun placeOnDay(task: ZenTask, day: Date) = placePlan(
        DayPlan(taskID = task.id, isDaily = task.isDaily, title = task.title,
                startMinutes = 0, minutes = 30, timed = false),
        day,
    )

    /** この事が置かれている、[from]の日以降の日付。 */
    fun placedDays(taskID: String, from: Date = Date()): List<String> {
        // Day keys are compared as strings with >=, in the same form as note.day.
        val today = dayString(from)
        return days.notes
            .filter { note -> note.plans.any { it.taskID == taskID } }
            .map { it.day }
            .filter { it >= today }
            .sorted()
    }

    /** 事ごとに、[from]の日以降でいちばん近い置かれた日。 */
    fun placedByTask(from: Date = Date()): Map<String, String> {
        val today = dayString(from)
        val byTask = HashMap<String, String>()
        // Note order does not matter: for a task on two days, the smaller day key wins. Days
        // before today and plans without a task id are skipped.
        for (note in days.notes) {
            if (note.day < today) continue
            for (plan in note.plans) {
                val id = plan.taskID ?: continue
                val known = byTask[id]
                if (known == null || note.day < known) byTask[id] = note.day
            }
        }
        return byTask
    }

    fun unplaceOn(taskID: String, day: Date) {
        // Goes through removePlan so each removed plan's calendar event is deleted too.
        days.note(day).plans.filter { it.taskID == taskID }.forEach { removePlan(it.id, day) }
    }

    fun unplace(taskID: String, from: Date = Date()) {
        for (day in placedDays(taskID, from)) {
            // Day strings that fail to parse are skipped.
            val d = dateFromDayString(day) ?: continue
            days.note(d).plans.filter { it.taskID == taskID }.forEach { removePlan(it.id, d) }
        }
    }

    /** 手で書いた行いを記録に加える。 */
    fun addDeed(title: String, day: Date, startMinutes: Int, minutes: Int) {
        // Midnight of the given day in the default time zone.
        val cal = Calendar.getInstance().apply {
            time = day; set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // startMinutes 540 gives midnight plus 9 hours; the Long literal keeps the multiplication
        // in Long.
        val start = cal.timeInMillis + startMinutes * 60_000L
        sessions.append(SessionRecord(
            phase = Phase.Focus,
            title = title.trim().ifEmpty { "只管" },
            startMillis = start,
            endMillis = start + minutes * 60_000L,
            completed = true,
        ), true)
    }

    /** 手で書いた行いだけを書き直す。 */
    fun updateDeed(id: String, title: String, day: Date, startMinutes: Int, minutes: Int) {
        // Unknown ids and records not written by hand are left alone.
        val rec = sessions.all.firstOrNull { it.id == id } ?: return
        if (!rec.isHandWritten) return
        val cal = Calendar.getInstance().apply {
            time = day; set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val start = cal.timeInMillis + startMinutes * 60_000L
        // A blank title keeps the record's current title.
        val name = title.trim().ifEmpty { rec.title }
        // max keeps the length at one minute or more: minutes 0 still gives end = start + 1
        // minute.
        sessions.update(id) {
            it.copy(
                title = name,
                start = isoNow(Date(start)),
                end = isoNow(Date(start + max(minutes, 1) * 60_000L)),
                manual = true,
            )
        }
    }

    /** 予定を時刻つきで動かし、予定の暦があれば書き直す。 */
    fun movePlan(id: String, startMinutes: Int, minutes: Int, day: Date) {
        // Unknown plan ids are ignored.
        val plan = days.note(day).plans.firstOrNull { it.id == id } ?: return
        // Moving always makes the plan timed, even if it was untimed before.
        val moved = plan.copy(startMinutes = startMinutes, minutes = minutes, timed = true)
        days.replacePlans(days.note(day).plans.map { if (it.id == id) moved else it }, day)
        val calendarId = settings.planCalendarID
        // With no plan calendar, only the local plan changes.
        if (calendarId == 0L) return
        Thread {
            // The old event is removed before the new one is written; eventID is replaced even
            // with null, so a failed write leaves the plan unlinked.
            plan.eventID?.toLongOrNull()?.let { care.removeEvent(it) }
            val eventId = care.writePlan(moved, day, calendarId)
            care.onMain { days.replacePlans(days.note(day).plans.map { if (it.id == id) it.copy(eventID = eventId?.toString()) else it }, day) }
        }.start()
    }

    fun removeDeed(id: String) {
        // The event is removed on a background thread, while the record is deleted at once.
        sessions.all.firstOrNull { it.id == id }?.calendarEventID?.toLongOrNull()
            ?.let { eventId -> Thread { care.removeEvent(eventId) }.start() }
        sessions.delete(id)
    }

    fun removePlan(id: String, day: Date) {
        // Same order as removeDeed: the event id is read before the plan leaves the day note.
        days.note(day).plans.firstOrNull { it.id == id }?.eventID?.toLongOrNull()
            ?.let { eventId -> Thread { care.removeEvent(eventId) }.start() }
        days.removePlan(id, day)
    }

    /** まだ暦に載っていない記録を、記録の暦へ書き出す。 */
    fun exportToCalendar(record: StoredSession) {
        // Records that already have an event are skipped so that no duplicate events are made;
        // unlike writeToCalendar, this does not check calendarEnabled.
        if (record.calendarEventID != null) return
        val calendarId = settings.calendarID
        if (calendarId == 0L) return
        Thread {
            val eventId = care.writeRecord(record.asRecord(), calendarId, settings.calendarShowsTitle)
            if (eventId != null) care.onMain { sessions.link(record.id, eventId) }
        }.start()
    }

    /**
     * Called from onSessionFinished with the id the session store returned; break phases are
     * written only when recordBreaks is set.
     */
    private fun writeToCalendar(record: SessionRecord, recordID: String) {
        if (!settings.calendarEnabled) return
        if (record.phase != Phase.Focus && !settings.recordBreaks) return
        val calendarId = settings.calendarID
        if (calendarId == 0L) return
        Thread {
            val eventId = care.writeRecord(record, calendarId, settings.calendarShowsTitle)
            if (eventId != null) care.onMain { sessions.link(recordID, eventId) }
        }.start()
    }

    /**
     * Read and written only inside synchronized blocks in syncNow.
     */
    @Volatile
    private var syncing = false

    val pendingTake: MutableState<String?> = mutableStateOf(null)

    /**
     * Time of the last syncIfStale run, stamped before its sync starts.
     */
    private var lastQuietSyncAt: Long = 0L

    /**
     * Handle returned by care.after; passed to care.cancel so that only the latest request runs.
     */
    private var pushSoon: Any? = null

    /**
     * Must run once before anything reads the lateinit properties or instance. Store listeners are
     * attached before the calendar names are resolved, so settings changed there also schedule a
     * sync, and the engine callbacks are set last.
     */
    fun start() {
        instance = this
        settings = Settings(prefs)
        Type.scale = settings.textScale
        tasks = TaskStore(File(filesDir, "tasks.json"))
        sessions = SessionStore(File(filesDir, "sessions.json"))
        days = DayNoteStore(File(filesDir, "days.json"))
        engine = PomodoroEngine(StoredTimings(settings))
        sync = SyncService(tasks, sessions, days, settings) { settings.lastSyncedAt = it }
        val push: () -> Unit = { syncSoon() }
        tasks.onChanged = push
        sessions.onChanged = push
        settings.onChanged = push
        // Day changes also refresh today's plan notices.
        days.onChanged = {
            push()
            updatePlanNotices()
        }
        // Passing false only refreshes the saved plan and record calendar names; it never rewrites
        // the visible names or clears the plan name.
        rememberCalendarNames(false)
        resolveCalendarNames()
        syncOnOpenIfPossible()
        applyDayPrompts()
        updatePlanNotices()
        // lastRunEnded is set before the record is stored; the new id lets writeToCalendar link
        // the event later.
        engine.onSessionFinished = { record ->
            lastRunEnded = System.currentTimeMillis()
            val id = sessions.append(record)
            writeToCalendar(record, id)
        }
        engine.onPhaseCompleted = { phase ->
            Chime.strike(phase)
            care.buzz()
            care.tell(phase.label, engine.mode?.let { L(it.title) } ?: "")
        }
        engine.onRunChanged = {
            care.runChanged()
            updateAmbience()
            updatePlanNotices()
        }
    }

    val canSync: Boolean get() = care.canSync && settings.syncEnabled

    /** いま合わせる。合わせている最中なら何もしない。 */
    fun syncNow(): Boolean {
        if (!canSync) return false
        // Check and set happen under one lock, so a second caller returns false instead of
        // waiting.
        synchronized(this) { if (syncing) return false; syncing = true }
        try {
            // A null store returns false; finally still clears the flag.
            val store = care.syncStore() ?: return false
            val ok = sync.sync(store)
            if (!ok) zenLog("合わせられません: ${sync.lastError}")
            // After a successful sync, names received from elsewhere are mapped to this device's
            // calendar ids.
            if (ok) resolveCalendarNames()
            return ok
        } finally {
            synchronized(this) { syncing = false }
        }
    }

    /** 選ばれた暦の名を覚えておく。他の機でも名から選び直せるように。 */
    fun rememberCalendarNames(fromUser: Boolean = true) {
        val allBooks = care.allBooks()
        if (allBooks.isNotEmpty()) {
            // Visible ids become names; an empty id set gives an empty name list. Names are saved
            // only when fromUser is true and the set differs.
            val visible = settings.visibleCalendarIDs
            val names = if (visible.isEmpty()) emptyList()
                else allBooks.filter { it.id.toString() in visible }.map { it.name }
            if (fromUser && settings.visibleCalendarNames?.toSet() != names.toSet())
                settings.visibleCalendarNames = names
        }
        val writable = care.writableBooks()
        if (writable.isEmpty()) return
        val planId = settings.planCalendarID
        if (planId != 0L) {
            writable.firstOrNull { it.id == planId }?.name?.let {
                if (it != settings.planCalendarName) settings.planCalendarName = it
            }
        } else if (fromUser && settings.planCalendarName != "") settings.planCalendarName = ""
        if (!settings.calendarEnabled) return
        val recordId = settings.calendarID
        if (recordId != 0L) {
            writable.firstOrNull { it.id == recordId }?.name?.let {
                if (it != settings.recordCalendarName) settings.recordCalendarName = it
            }
        }
    }

    /** 覚えた暦の名から、この機での暦の番号を選び直す。 */
    fun resolveCalendarNames() {
        val allBooks = care.allBooks()
        settings.visibleCalendarNames?.let { names ->
            val wanted = allBooks.filter { it.name in names }.map { it.id.toString() }.toSet()
            // Example: names ["Work"] matching only the book with id 7 gives {"7"}; names that
            // match every book, or no names, give an empty set. If no name matches, the ids stay
            // as they are.
            if (allBooks.isNotEmpty() && (names.isEmpty() || wanted.isNotEmpty())) {
                val resolved = if (names.isEmpty() || wanted == allBooks.map { it.id.toString() }.toSet()) emptySet() else wanted
                if (resolved != settings.visibleCalendarIDs) settings.visibleCalendarIDs = resolved
            }
        }
        val writable = care.writableBooks()
        if (writable.isEmpty()) return
        settings.planCalendarName?.let { name ->
            if (name.isNotEmpty()) {
                // If the current id's book already has the saved name, nothing changes; otherwise
                // the first writable book with that name is used, and if none has it the id stays.
                if (writable.firstOrNull { it.id == settings.planCalendarID }?.name != name)
                    writable.firstOrNull { it.name == name }?.let { settings.planCalendarID = it.id }
            } else if (settings.planCalendarID != 0L) settings.planCalendarID = 0L
        }
        if (settings.calendarEnabled) {
            settings.recordCalendarName?.takeIf { it.isNotEmpty() }?.let { name ->
                if (writable.firstOrNull { it.id == settings.calendarID }?.name != name)
                    writable.firstOrNull { it.name == name }?.let { settings.calendarID = it.id }
            }
        }
    }

    /** 今日の予定の知らせを、いま座っているかに合わせて整え直す。 */
    fun updatePlanNotices() {
        val running = engine.state == RunState.Running
        // note() with no argument gives today's note.
        val plans = days.note().plans
        val now = Date()
        care.planNotices(plans, now, running, settings.planNotices)
    }

    fun applyDayPrompts() = care.dayPrompts(settings.morningHour, settings.eveningHour, settings.dayPrompts)

    fun syncOnOpenIfPossible() {
        if (!canSync) return
        Thread { syncNow() }.start()
    }

    /** 少し待ってから合わせる。待つ間に頼みが重なれば、前の頼みは取り消す。 */
    fun syncSoon(afterMillis: Long = 5000L) {
        if (!canSync) return
        // Cancelling the earlier handle means that three changes within 5 seconds lead to one
        // sync, 5 seconds after the last change.
        care.cancel(pushSoon)
        pushSoon = care.after(afterMillis) {
            // syncNow blocks, so it runs on its own thread instead of inside the timer callback.
            Thread { syncNow() }.start()
        }
    }

    /** 最後に合わせてから[within]ミリ秒以上経っていれば合わせ、終えたら[then]を呼ぶ。 */
    fun syncIfStale(within: Long = 60_000, then: () -> Unit = {}) {
        if (!canSync) return
        val now = System.currentTimeMillis()
        if (now - lastQuietSyncAt < within) return
        // Stamped before syncing, so calls inside the window are skipped even while this sync runs
        // or if it fails; then runs on the main thread whatever the result.
        lastQuietSyncAt = now
        Thread { syncNow(); care.onMain(then) }.start()
    }

    /** 手を離す。次の輪があればそれへ、なければ止めて題を空にする。 */
    fun putDown() {
        if (engine.hasNextRound) {
            engine.nextRound(false)
        } else {
            engine.reset(); engine.taskTitle = ""
        }
    }

    val linkedTask: ZenTask?
        get() {
            // Matches the trimmed engine title exactly; open tasks are checked before daily ones.
            val name = engine.taskTitle.trim()
            if (name.isEmpty()) return null
            return tasks.open.firstOrNull { it.title == name } ?: tasks.daily.firstOrNull { it.title == name }
        }

    val pausedHelp: String get() {
        val letGo = L("手を離す＝ここまでにする")
        return if (linkedTask == null) letGo
               else L("{0}　／　了とする＝この作務を終える", letGo)
    }

    /** いまの題の事を終えたことにして、次の輪か初めへ戻る。 */
    fun completeAndReturn() {
        val name = engine.taskTitle.trim()
        if (name.isNotEmpty()) {
            // Both lists are checked, so a title in both is completed as an open task and also
            // marked done as a daily one.
            tasks.open.firstOrNull { it.title == name }?.let { tasks.complete(it.id) }
            tasks.daily.firstOrNull { it.title == name }?.let { tasks.markDone(it.id) }
        }
        if (engine.hasNextRound) engine.nextRound(true)
        else {
            engine.reset(); engine.taskTitle = ""
        }
    }

    /** 集中して座っている間だけ環境音を鳴らす。 */
    fun updateAmbience() {
        // Plays only during a running focus phase; the isPlaying check keeps repeated calls from
        // restarting the sound.
        val wantPlaying = engine.state == RunState.Running && engine.phase == Phase.Focus
        if (wantPlaying) {
            if (!AmbiencePlayer.isPlaying)
                AmbiencePlayer.start(settings.ambience, settings.ambienceVolume)
        } else AmbiencePlayer.stop()
    }

    companion object {
        const val NOTICE_LEAD = 5

        /**
         * Set in start; reading it earlier throws, as lateinit does.
         */
        lateinit var instance: Zen
            private set
    }
}
