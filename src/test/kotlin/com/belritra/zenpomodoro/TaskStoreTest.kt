/*
 * Tests TaskStore's life cycle of tasks, how it reads older or broken files, the ordering of the
 * list, and daily habits. Most tests change tasks through one store, then open a second TaskStore
 * on the same tasks.json. Each assertion on that second store therefore checks what reached the
 * file.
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

class TaskStoreTest {
    @Test
    fun tasksAreAddedFinishedSetAsideRevivedAndDeleted(@TempDir dir: File) {
        val store = startZen(dir).tasks
        // A title of only spaces is rejected with null; other titles are trimmed, as the check on
        // floor's title shows.
        assertNull(store.add("   "))
        val floor = store.add(" 床を拭く ")!!
        // dueISO turns a plain day into the stored due value, and dueDay turns it back into the
        // day string.
        val letter = store.add("手紙", due = dueISO(day("2031-01-02")))!!
        val book = store.add("古い本")!!
        store.complete(floor.id)
        store.setAside(letter.id); store.revive(letter.id)
        store.delete(book.id)
        val back = TaskStore(File(dir, "tasks.json"))
        // Only the letter is still open: floor was completed, book deleted, and setAside followed
        // by revive leaves the letter open.
        assertEquals(listOf("手紙"), back.open.map { it.title })
        assertEquals("2031-01-02", dueDay(back.find(letter.id)!!.due!!))
        assertEquals("床を拭く", back.find(floor.id)!!.title)
        assertNotNull(back.find(floor.id)!!.completedAt)
        assertNotNull(back.find(book.id)!!.deletedAt)      // 消しても跡は残す（合わせ先へ届くように）
        // The deleted book is left out of tasks, although find still returns its tombstone.
        assertEquals(listOf(floor.id, letter.id), back.tasks.map { it.id })
    }

    @Test
    fun bareDueDaysMoveToNineAndTheListRunsByDueThenByHand(@TempDir dir: File) {
        val file = File(dir, "tasks.json")
        // A, B and C carry bare due days, D and E carry a manual order, and F has neither.
        file.writeText("""[{"id":"A","title":"過ぎた","due":"2031-03-01"},{"id":"B","title":"今日","due":"2031-03-05"},
            {"id":"C","title":"先","due":"2031-03-09"},{"id":"D","title":"二","order":1.0},
            {"id":"E","title":"一","order":0.0},{"id":"F","title":"並びなし"}]""")
        val store = TaskStore(file)
        // The bare "2031-03-01" reads back equal to dueISO of that day, so bare days are converted
        // on load.
        assertEquals(dueISO(day("2031-03-01")), store.find("A")!!.due)
        assertTrue(file.readText().contains(dueISO(day("2031-03-01"))))   // 移した形で書き戻す
        assertEquals(listOf("過ぎた", "今日", "先", "一", "二", "並びなし"),
            TaskOrder.sorted(store.tasks, "2031-03-05").map { it.title })
        store.reorder(listOf("E", "F", "D"))
        assertEquals(listOf("E", "F", "D"), TaskOrder.sorted(store.tasks, "2031-03-05").drop(3).map { it.id })
        // E was already first among these, so reordering leaves its orderedAt unset, while F moved
        // and gets one.
        assertNull(store.find("E")!!.orderedAt)           // 動かなかったものには印を付けない
        assertNotNull(store.find("F")!!.orderedAt)
    }

    @Test
    fun anUnreadableFileIsKeptAsideBeforeTheFirstSave(@TempDir dir: File) {
        // The unclosed brackets make this JSON unreadable.
        val broken = """[{"id":"A","title":"古い""""
        listOf("tasks.json", "sessions.json", "days.json").forEach { File(dir, it).writeText(broken) }
        val zen = startZen(dir)
        zen.tasks.add("新しい")
        zen.addDeed("坐る", Date(), 540, 30)
        zen.days.setIntention("朝の志")
        listOf("tasks.json", "sessions.json", "days.json").forEach {
            // Each store copies its unreadable file to a .unread sibling before its first save
            // overwrites the original.
            assertEquals(broken, File(dir, "$it.unread").readText(), it)
            assertTrue(File(dir, it).readText() != broken, it)
        }
    }

    @Test
    fun habitsToggleTheirDaysAndShowRecentOnes(@TempDir dir: File) {
        val store = TaskStore(File(dir, "tasks.json"))
        val habit = store.add("坐る")!!
        store.setDaily(habit.id, true)
        assertEquals(listOf("坐る"), store.daily.map { it.title })
        assertTrue(store.open.isEmpty())
        // 86,400,000 ms is one day.
        val threeAgo = dayString(Date(System.currentTimeMillis() - 3 * 86_400_000L))
        store.markDone(habit.id); store.markDone(habit.id, threeAgo)
        assertTrue(store.isDone(store.find(habit.id)!!))
        // The four entries cover today back to three days ago; only the two ends are done.
        assertEquals(listOf(true, false, false, true), store.recentDays(store.find(habit.id)!!))
        store.markDone(habit.id)                           // 二度目で外れる
        assertFalse(store.isDone(store.find(habit.id)!!))
        // markDone on an already done day removes it, so only threeAgo reaches the file.
        assertEquals(listOf(threeAgo), TaskStore(File(dir, "tasks.json")).find(habit.id)!!.doneDays)
    }
}
