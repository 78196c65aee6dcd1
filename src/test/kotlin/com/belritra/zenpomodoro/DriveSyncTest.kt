/*
 * Runs sign-in and Drive sync end to end against a local Python server that is started once for
 * the class. Its address reaches the app through the zen.google system properties. Each test
 * builds one or more Zen instances over separate folders in the temp dir, with a Browsing care
 * whose openBrowser fetches the sign-in URL itself, so connect completes without a person. The
 * tests cover two folders exchanging tasks, sign-in with an idle socket open, token refresh and
 * disconnect, and a rejected token.
 */
package com.belritra.zenpomodoro

import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import org.junit.jupiter.api.io.TempDir

/** Sign-in and Drive sync through the stand-in server of stubs/, as two computers would. */
class DriveSyncTest {
    @TempDir lateinit var dir: File

    /** The desktop care, but its "browser" follows the sign-in page at once. */
    private class Browsing(private val desk: DesktopCare = DesktopCare()) : Caretaker by desk {
        /** Connections opened to the sign-in's loopback port that send nothing, as a browser may. */
        val idle = mutableListOf<Socket>()
        /**
         * When set, openBrowser first opens a connection to the sign-in's loopback port and never
         * writes to it.
         */
        var opensIdle = false
        override fun openBrowser(url: String) {
            if (opensIdle) idle += Socket("127.0.0.1", Regex("127.0.0.1%3A(\\d+)").find(url)!!.groupValues[1].toInt())
            // The fetch runs on its own thread so openBrowser returns at once while connect is
            // still waiting.
            Thread { URL(url).readBytes() }.start()
        }
    }

    private fun computer(name: String, care: Caretaker = Browsing()): Zen {
        val folder = File(dir, name)
        // Each computer keeps its properties inside its own folder, so a and b share nothing but
        // the server.
        return Zen(folder, DesktopPrefs(File(folder, "zenpomodoro.properties")), care).also { it.start() }
    }

    @Test fun twoDataFoldersSyncThroughDrive() {
        val a = computer("a")
        val authA = assertNotNull(a.care.auth)
        assertFalse(a.canSync)
        assertTrue(runBlocking { authA.connect() }, authA.lastError)
        a.tasks.add("庭を掃く")
        // syncNow returns false on failure, and the sync's lastError becomes the assertion
        // message.
        assertTrue(a.syncNow(), a.sync.lastError)

        val b = computer("b")
        assertTrue(runBlocking { b.care.auth!!.connect() })
        assertTrue(b.syncNow(), b.sync.lastError)
        // b starts empty, so its first sync can only have got this task from a's upload.
        assertEquals(listOf("庭を掃く"), b.tasks.open.map { it.title })
        b.tasks.add("水を汲む")
        assertTrue(b.syncNow())

        assertTrue(a.syncNow())
        assertEquals(setOf("庭を掃く", "水を汲む"), a.tasks.open.map { it.title }.toSet())
        // a's second sync both merges b's task into memory and writes it to a's own tasks.json.
        assertTrue(File(File(dir, "a"), "tasks.json").readText().contains("水を汲む"))
    }

    @Test fun signInIsNotHeldUpByAnIdleConnection() {
        val browser = Browsing().apply { opensIdle = true }
        val auth = computer("e", browser).care.auth!!
        // assertTimeoutPreemptively aborts connect after 30 seconds, so a sign-in blocked by the
        // silent socket fails instead of hanging the build.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), ThrowingSupplier { runBlocking { auth.connect() } }), auth.lastError)
        // Exactly one idle socket shows openBrowser was called once.
        assertEquals(1, browser.idle.size)
        browser.idle.forEach { it.close() }
    }

    @Test fun tokenRefreshesWhenExpiredAndDisconnectForgetsIt() {
        val z = computer("c")
        val auth = z.care.auth!!
        assertNull(auth.token())
        assertTrue(runBlocking { auth.connect() })
        val first = assertNotNull(auth.token())
        // A second call before expiry returns the same cached token.
        assertEquals(first, auth.token())
        // An expiry of 0 makes the cached token count as expired, so the next token() fetches a
        // different one.
        z.prefsForAuth.putLong("googleAccessExpiresAt", 0L)
        val second = assertNotNull(auth.token())
        assertNotEquals(first, second)
        auth.disconnect()
        assertFalse(z.canSync)
        assertNull(auth.token())
        // After disconnect there is no token, so syncing fails straight away.
        assertFalse(z.syncNow())
    }

    @Test fun driveRefusesAStaleToken() {
        val z = computer("d")
        val auth = z.care.auth!!
        assertTrue(runBlocking { auth.connect() })
        z.prefsForAuth.putString("googleAccessToken", "stale")
        // An expiry of Long.MAX_VALUE never passes, so token() hands back the stored value
        // unchanged and the request carries it.
        z.prefsForAuth.putLong("googleAccessExpiresAt", Long.MAX_VALUE)
        val store = DriveSyncStore(auth)
        assertFalse(store.save("{}"))
        // lastError must equal the message explain builds for a 401 with an empty body.
        assertEquals(DriveSyncStore.explain(401, ""), store.lastError)
    }

    companion object {
        private lateinit var server: Process

        @JvmStatic @BeforeAll fun startStandIn() {
            Lang.isJapanese = true
            // Port 0 lets the server pick a free port. Its first line on stdout carries the
            // address parsed below.
            server = ProcessBuilder("python3", "stubs/google_stand_in.py", "--port", "0").start()
            val line = server.inputStream.bufferedReader().readLine()
            val at = Regex("http://127.0.0.1:\\d+").find(line)!!.value
            System.setProperty("zen.google.client", "stand-in")
            System.setProperty("zen.google.at", at)
        }

        @JvmStatic @AfterAll fun stopStandIn() {
            server.destroy()
            // Clearing the properties keeps later test classes from seeing this server's settings.
            System.clearProperty("zen.google.client")
            System.clearProperty("zen.google.at")
        }
    }
}
