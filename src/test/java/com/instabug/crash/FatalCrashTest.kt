/*
 * Tests the fatal-crash path from an uncaught exception to upload, local caching, the metadata
 * callback and passing the exception on to the previous handler. It also covers rate limits, a
 * stalled network thread and turning reporting off, and a last test limits a long cached message.
 * start sets the running session, registers the callback and applies the crash features. crash
 * throws on a new thread and waits for it to end.
 */
package com.instabug.crash

import android.content.ContentValues
import com.instabug.PluginTest
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.cache.CachedCrashMessageLimiter
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash.CrashState.LOGS_READY_TO_BE_UPLOADED
import com.instabug.crash.models.Crash.CrashState.READY_TO_BE_SENT
import com.instabug.crash.models.CrashMetadata
import com.instabug.early_crash.EarlyCrashesStartProvider
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.library.util.threading.PoolProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

class FatalCrashTest : PluginTest() {
    /**
     * Collects the metadata given to the callback; a thread-safe list is used because the callback
     * may run on another thread.
     */
    private val sent = CopyOnWriteArrayList<CrashMetadata>()

    /**
     * Read when the test instance is created, before any test changes it, and restored in
     * restore().
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    private fun start(crashes: String) = startPlugin().apply {
        InstabugCore.runningSession = IBGInMemorySession("fatal-session")
        setOnCrashSentCallback { sent += it }
        features("""{"crashes":{$crashes}}""")
    }

    /**
     * join returns only after the handler chain has run on that thread, so the synchronous upload
     * can be checked right away.
     */
    private fun crash(message: String) = Thread { throw IllegalStateException(message) }.apply { start() }.join()

    private val stored get() = CrashReportsDbHelper.retrieveAll(app)

    /**
     * True when no IO task is running or queued.
     */
    private fun ioIdle() = PoolProvider.getInstance().getIOExecutor().run { activeCount == 0 && queue.isEmpty() }

    @After
    fun restore() {
        setOnCrashSentCallback(null)
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    @Test
    fun `a crash is uploaded at once, cached with its token, called back, then passed on`() {
        val passedOn = CopyOnWriteArrayList<Throwable>()
        // Stands for the app's own handler, which must get the exception after the plugin is done
        // with it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        start(""""crash_reporting":true,"metadata_callback":true""")

        crash("fatal-1")

        val request = backend.received.single()
        assertEquals("/crashes", request.path)
        assertTrue(request.body.contains("fatal-1"))
        val crash = stored.single()
        // After a successful upload the row stays in LOGS_READY_TO_BE_UPLOADED and holds the token
        // from the server.
        assertEquals(LOGS_READY_TO_BE_UPLOADED, crash.crashState)
        eventually { sent.isNotEmpty() }
        with(sent.single()) {
            // The metadata carries the stored token, the exception class as message, "Crash" as
            // classCrash, and the exception message as codeLine.
            assertEquals(listOf(crash.temporaryServerToken, "java.lang.IllegalStateException", "Crash", "fatal-1"),
                listOf(crashToken, message, classCrash, codeLine))
        }
        assertEquals("fatal-1", passedOn.single().message)
        assertTrue(CommonsLocator.getSessionIncidentCachingHandler().queryIncidentsBySessionsIds(listOf("fatal-session"))
            .any { it.incidentId == crash.id })
    }

    @Test
    fun `an app handler chained between two of the plug-in's handlers gives one report`() {
        val passedOn = CopyOnWriteArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        // Creating the provider installs the early-capture handler over passedOn; the app then
        // wraps it, and start adds the plugin's main handler on top. The crash passes through two
        // plugin handlers but must still give one upload and one row.
        Robolectric.buildContentProvider(EarlyCrashesStartProvider::class.java).create()
        val appHandled = CopyOnWriteArrayList<Throwable>()
        val early = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> appHandled += e; early.uncaughtException(t, e) }
        start(""""crash_reporting":true,"metadata_callback":true""")

        crash("chained-1")

        assertEquals(1, backend.received.count { it.path == "/crashes" })
        assertEquals(1, stored.size)
        assertEquals(1, appHandled.size)
        assertEquals(1, passedOn.size)
    }

    @Test
    fun `a rate-limited answer deletes the crash and holds the next one back`() {
        start(""""crash_reporting":true""")
        // The first crash is sent once and then deleted; the second is held back and not sent at
        // all.
        backend.rateLimitFor(60)

        crash("limited-1")
        assertEquals(1, backend.received.size)
        assertTrue(stored.isEmpty())

        crash("limited-2")
        assertEquals(1, backend.received.size)
        assertTrue(stored.isEmpty())
    }

    @Test
    fun `a timed-out upload leaves the crash cached`() {
        start(""""crash_reporting":true""")
        val release = CountDownLatch(1)
        // Occupies the single "CRASH" networking thread for up to 6 s, so the upload cannot start
        // while the crash is handled.
        PoolProvider.getNetworkingSingleThreadExecutorService("CRASH").execute { release.await(6, SECONDS) }

        crash("slow-1")
        release.countDown()

        // The crash stays cached as READY_TO_BE_SENT with no token; once the thread is released,
        // the queued upload goes out.
        with(stored.single()) {
            assertEquals(READY_TO_BE_SENT, crashState)
            assertNull(temporaryServerToken)
        }
        eventually { backend.received.size == 1 }
    }

    @Test
    fun `the callback waits for its flag and nothing is captured while reporting is off`() {
        val plugin = start(""""crash_reporting":true,"metadata_callback":false""")
        crash("unannounced-1")
        assertEquals(LOGS_READY_TO_BE_UPLOADED, stored.single().crashState)
        // Waits until IO work is done, so a callback that was going to run would already have run.
        eventually { ioIdle() }
        assertTrue(sent.isEmpty())

        // With reporting off, the crash is neither uploaded nor stored; the counts stay at 1 from
        // the first crash.
        plugin.features("""{"crashes":{"crash_reporting":false}}""")
        crash("off-1")
        assertEquals(1, backend.received.size)
        assertEquals(1, stored.size)
    }

    @Test
    fun `a long cached message keeps its head, first frames and counts, message after message`() {
        // Each frame is "at N" padded to 998 chars plus an escaped tab of 2 chars, so 1000 chars,
        // and there are 250 frames. The expected result keeps the head, the first 201 frames minus
        // their last trailing tab, then the closing and the counts.
        val head = "{\"m\":\"" + "x".repeat(978) + "\",\"stackTrace\":\""
        val frames = (1..250).map { "at $it".padEnd(998, '.') + "\\t" }
        val counts = "\"droppedThreads\":4,\"terminatedThreads\":2}"
        val db = CrashesDatabase.database
        db.insert("crashes_table", null, ContentValues().apply {
            put("crash_id", "long-1")
            put("crash_message", head + frames.joinToString("") + "\"}," + counts)
        })
        val expected = head + frames.take(201).joinToString("").dropLast(2) + "\"}," + counts

        val limiter = CachedCrashMessageLimiter()

        // Calling twice must give the same limited message both times.
        assertTrue(List(2) { limiter.getCrashMessage("long-1", db) } == listOf(expected, expected))
    }
}
