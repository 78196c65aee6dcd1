/*
 * Checks that Archive.text writes one data folder's tasks, sessions and day notes into a single
 * text, and that Archive.restore merges that text into a second folder's stores. Malformed JSON
 * gives null, and restoring twice reports the same counts. Fresh stores then read the JSON files
 * back to check the merged result.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ArchiveTest {
    @Test
    fun anArchiveRestoresIntoAnotherFolderByMerging(@TempDir dir: File) {
        val old = startZen(File(dir, "old").apply { mkdirs() })
        old.tasks.add("古い作務")
        old.addDeed("古い行い", day("2031-05-05"), 600, 30)
        old.days.setIntention("志", day("2031-05-05"))
        val text = Archive.text(old.tasks, old.sessions, old.days)
        val here = startZen(File(dir, "new").apply { mkdirs() })
        here.tasks.add("新しい作務")
        assertNull(Archive.restore("{", here.tasks, here.sessions, here.days))
        assertEquals(Archive.Restored(1, 2, 1), Archive.restore(text, here.tasks, here.sessions, here.days))
        // The second restore reports the same counts as the first. The files read below still hold
        // one deed and both tasks, so repeating a restore does not duplicate anything.
        assertEquals(Archive.Restored(1, 2, 1), Archive.restore(text, here.tasks, here.sessions, here.days))
        val f = here.filesDir
        assertEquals(setOf("古い作務", "新しい作務"), TaskStore(File(f, "tasks.json")).tasks.map { it.title }.toSet())
        assertEquals(listOf("古い行い"), SessionStore(File(f, "sessions.json")).records.map { it.title })
        assertEquals("志", DayNoteStore(File(f, "days.json")).note(day("2031-05-05")).intention)
    }
}
