/*
 * Tests syncing between data folders through one shared SyncStore, and the merge rule for each
 * kind of record. MemoryStore holds a single bundle text in memory. zenIn starts a Zen app on its
 * own folder, whose CoreTestCare uses the given store. The merge tests call SyncMerge directly
 * with ISO timestamps from at(), where a later day means a newer edit. The last test drives
 * SyncService against bundles it must refuse and against a store whose save fails.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Date

class SyncTest {
    /**
     * The error texts asserted below are Japanese, so the language flag is set when the test class
     * is constructed.
     */
    init { Lang.isJapanese = true }

    /** 包みを一枚だけ手元に置く保存先。 */
    class MemoryStore(var text: String? = null) : SyncStore {
        override val name = "手元"
        override fun load() = text
        /**
         * Saving always succeeds and keeps only the last text, so each sync overwrites the bundle
         * that the next load sees.
         */
        override fun save(text: String): Boolean { this.text = text; return true }
    }

    private fun zenIn(dir: File, store: SyncStore): Zen {
        val care = CoreTestCare().apply { this.store = store }
        // The syncs flag is turned on only after startZen returns, so startup itself runs with it
        // off.
        return startZen(dir.apply { mkdirs() }, care).also { care.syncs = true }
    }

    private val ts = "2031-05-01T00:00:00.000Z"
    /**
     * d is pasted in as one digit, so only 1 through 9 give a valid timestamp: midnight UTC on
     * that day of May 2031.
     */
    private fun at(d: Int) = "2031-05-0${d}T00:00:00.000Z"

    @Test
    fun twoDataFoldersConvergeThroughOneStore(@TempDir dir: File) {
        val store = MemoryStore()
        val a = zenIn(File(dir, "a"), store)
        val b = zenIn(File(dir, "b"), store)
        a.tasks.add("A の作務")
        a.days.setIntention("朝の志")
        a.settings.focusMinutes = 30
        b.tasks.add("B の作務")
        b.addDeed("B の行い", Date(), 600, 20)
        // Three syncs are needed: a uploads, b merges a's data and uploads the union, then a pulls
        // b's additions.
        assertTrue(a.syncNow()); assertTrue(b.syncNow()); assertTrue(a.syncNow())
        for (z in listOf(a, b)) {
            assertEquals(setOf("A の作務", "B の作務"), TaskStore(File(z.filesDir, "tasks.json")).tasks.map { it.title }.toSet())
            assertEquals(listOf("B の行い"), SessionStore(File(z.filesDir, "sessions.json")).records.map { it.title })
            assertEquals("朝の志", DayNoteStore(File(z.filesDir, "days.json")).note().intention)
            assertNotEquals(0L, z.settings.lastSyncedAt)
            assertFalse(z.settings.hasUnsentSettings)
        }
        // focusMinutes was changed only on a, so b gets it through the shared settings in the
        // bundle.
        assertEquals(30, b.settings.focusMinutes)
    }

    @Test
    fun recordsDeletionBeatsAnyEditAndTheNewerEditKeepsTheCalendarLink() {
        val base = StoredSession(id = "R", phase = "focus", title = "坐", start = ts, end = at(2), completed = true)
        val linked = base.copy(calendarEventID = "7", editedAt = at(3))
        val renamed = base.copy(title = "新", editedAt = at(4))
        // linked is edited on day 3 and renamed on day 4. The newer rename wins, but it keeps the
        // calendar event id that only the older copy had.
        assertEquals(renamed.copy(calendarEventID = "7"), SyncMerge.mergeRecords(listOf(linked), listOf(renamed)).single())
        val gone = base.copy(deletedAt = at(2))
        // The tombstone dated day 2 beats the rename dated day 4, so deletion wins whatever the
        // edit times.
        assertEquals(gone, SyncMerge.mergeRecords(listOf(renamed), listOf(gone)).single())
    }

    @Test
    fun tasksNewerEditWinsOrderAndDoneDaysTravelApartTombstoneWinsOnlyTies() {
        val t = ZenTask(id = "T", title = "旧", createdAt = ts, updatedAt = at(2), doneDays = listOf("2031-04-01"))
        val renamed = t.copy(title = "新", updatedAt = at(4), doneDays = listOf("2031-04-02"))
        val moved = t.copy(order = 3.0, orderedAt = at(3))
        val m = SyncMerge.mergeTasks(listOf(renamed), listOf(moved)).single()
        // title follows updatedAt (day 4 beats day 2), order follows its own orderedAt from the
        // other copy, and doneDays are the union of both sides.
        assertEquals(listOf("新", 3.0, listOf("2031-04-01", "2031-04-02")), listOf(m.title, m.order, m.doneDays))
        val deleted = t.copy(deletedAt = at(2))
        // deletedAt at(2) ties with the live copy's updatedAt at(2), and on a tie the tombstone
        // wins.
        assertEquals(at(2), SyncMerge.mergeTasks(listOf(t), listOf(deleted)).single().deletedAt)
        // Against a rename dated day 4, the older tombstone loses and the task comes back.
        assertNull(SyncMerge.mergeTasks(listOf(deleted), listOf(renamed)).single().deletedAt)
    }

    @Test
    fun dayNotesNewerWinsButKeepsTheOlderFilledLines() {
        val older = DayNote(day = "2031-05-05", intention = "志", guide = "急がず", sweptAt = at(1), updatedAt = at(1))
        val newer = DayNote(day = "2031-05-05", reflection = "振り返り", updatedAt = at(2))
        // The newer note wins, but the lines it leaves empty are filled from the older note.
        assertEquals(newer.copy(intention = "志", guide = "急がず", sweptAt = at(1)),
            SyncMerge.mergeDays(listOf(newer), listOf(older)).single())
    }

    @Test
    fun sharedSettingsNewerWinsOlderIsIgnoredUnlessForced(@TempDir dir: File) {
        val older = SharedSettings(updatedAt = at(1), focusMinutes = 40)
        val newer = older.copy(updatedAt = at(2), focusMinutes = 45)
        assertSame(newer, SharedSettings.pick(older, newer))
        // With equal timestamps pick returns its first argument, the local copy.
        assertSame(older, SharedSettings.pick(older, older.copy()))
        val s = Settings(DesktopPrefs(File(dir, "p.properties")))
        s.planCalendarName = "予定"
        var told = 0
        s.onChanged = { told++ }
        // Applying shared settings leaves planCalendarName at its local value and sets
        // settingsChangedAt to the incoming timestamp.
        s.apply(newer)
        assertEquals(Triple(45, "予定", at(2)), Triple(s.focusMinutes, s.planCalendarName, s.settingsChangedAt))
        assertEquals(0, told)                                  // 受け取った設定は送り返さない
        // older is dated before the current settingsChangedAt, so it is ignored unless force is
        // passed.
        s.apply(older)
        assertEquals(45, s.focusMinutes)
        s.apply(older, force = true)
        assertEquals(40, s.focusMinutes)
        // 未送信の変更があり、しかも合わせたことがあるときだけ手元を採る
        assertEquals(listOf(true, true, true, false), listOf(false to false, false to true, true to false, true to true)
            .map { (unsent, synced) -> SyncService.prefersFile(unsent, synced) })
    }

    @Test
    fun syncStopsOnNewerOrUnreadableBundlesAndReportsAFailedSave(@TempDir dir: File) {
        val tasks = TaskStore(File(dir, "tasks.json")).apply { add("手元") }
        val sync = SyncService(tasks, SessionStore(File(dir, "sessions.json")))
        // The bundle declares version 2, which this service refuses as newer than it can read.
        val newer = """{"version":2,"device":"他","tasks":[{"title":"未来"}]}"""
        val store = MemoryStore(newer)
        assertFalse(sync.sync(store))
        assertEquals("向こうの控えが新しい形式です。アプリを更新してください。", sync.lastError)
        // A refused bundle is left in the store exactly as it was.
        assertEquals(newer, store.text)
        store.text = "{壊れた"
        assertFalse(sync.sync(store))
        assertEquals("向こうの控えが読めませんでした。", sync.lastError)
        // Neither refused sync changed the local task file.
        assertEquals(listOf("手元"), TaskStore(File(dir, "tasks.json")).tasks.map { it.title })
        val full = object : SyncStore {
            override val name = "満杯"
            override fun load(): String? = null
            override fun save(text: String) = false
            override val lastError = "空きがありません"
        }
        // load returns null, as an empty store would, so sync goes on to save. The false result
        // from save then becomes the reported failure, with the store's own lastError text.
        assertFalse(sync.sync(full))
        assertEquals("空きがありません", sync.lastError)
    }
}
