/*
 * Tests for turning ANR v2 on and for migrating OS ANR exit records from earlier launches into
 * uploaded incidents. Before each test a running session "bganr-now" is set, the readiness filter
 * is cleared, ANR v2 is made available, and a KEEP watcher is added so that processed session
 * folders stay on disk for inspection. oldSession builds a folder crashes/<id> with an empty
 * baseline trace, an optional "<start>-sst" start marker, a serialized State and weak links of
 * both ANR types. exitRecord adds an OS exit record carrying a trace. The tests then check which
 * record is matched to which session by timestamp, the incident type that results, what is
 * uploaded, the trace-mig.txt files, link validation and the chosen readiness filter.
 */
package com.instabug.bganr

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import com.instabug.PluginTest
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident.Type
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.State
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File
import java.util.concurrent.CountDownLatch

/** The previous launch's session folders and the OS exit records are laid out as the OS and that launch leave them. */
class BackgroundAnrTest : PluginTest() {
    /**
     * These are getters, so each use reads the locator again instead of keeping an instance.
     */
    private val cacheDir get() = CommonsLocator.getCrashesCacheDir()
    private val links get() = CommonsLocator.getSessionIncidentCachingHandler()

    @Before
    fun runningSession() {
        InstabugCore.runningSession = IBGInMemorySession("bganr-now")
        InstabugCore.lastReadinessFilter = null
        AnrServiceLocator.anrConfigurationProvider.setAnrV2Available(true)
        cacheDir.addWatcher(KEEP) // another feature still reads the old folders, so they stay to be looked at
    }

    /**
     * Removes the watcher added before the test, so the kept folders do not carry over into other
     * tests.
     */
    @After
    fun release() = cacheDir.removeWatcher(KEEP)

    /**
     * The folder name is the session id; linksOf and the upload assertions rely on dir.name for
     * it.
     */
    private fun oldSession(id: String, start: Long?) = File(app.filesDir, "crashes/$id").apply {
        File(this, "bg_anr").mkdirs()
        File(this, "bg_anr/trace-bl.txt").createNewFile()
        // A null start writes no marker, which gives the session with no start time in the
        // no-incident test.
        start?.let { File(this, "$it-sst").createNewFile() }
        File(this, "state_snapshot").writeSerializable(State().apply { sessionId = id })
        // Each session starts with one weak link per ANR type and no incident id, as a launch
        // leaves them before any incident is known.
        BOTH.forEach { CommonsLocator.getSessionLinker().weakLink(id, it) }
    }

    /**
     * The record's trace is handed to the OS record as a stream; the tests compare it byte for
     * byte with trace-mig.txt.
     */
    private fun exitRecord(ts: Long, reason: Int, importance: Int, trace: String) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setTimestamp(ts).setReason(reason).setImportance(importance)
                .setTraceInputStream(trace.byteInputStream()).build()
        )

    /**
     * A minimal thread dump in which "main" is blocked in com.app.Work.hold and one other thread
     * carries the given name, so each session's upload shows which record it came from.
     */
    private fun trace(worker: String) = "----- pid 42 -----\nCmd line: app\n\nDALVIK THREADS (2):\n" +
        "\"main\" prio=5 tid=1 Blocked\n  | group=\"main\"\n  at com.app.Work.hold(Work.kt:12)\n\n" +
        "\"$worker\" daemon prio=5 tid=9 Waiting\n  at java.lang.Object.wait(Native Method)\n\n----- end 42 -----\n"

    /**
     * Keeps only the links of one incident type for the folder's session.
     */
    private fun linksOf(dir: File, type: Type) = links.queryIncidentsBySessionsIds(listOf(dir.name)).filter { it.incidentType == type }

    @Test
    fun anrV2TurnedOnByFeaturesLinksTheRunningSessionAndMarksItsBaseline() {
        // ANR v2 starts unavailable, so that the features call below is what turns it on.
        AnrServiceLocator.anrConfigurationProvider.setAnrV2Available(false)
        val plugin = startPlugin()
        plugin.wake()
        val ioBusy = CountDownLatch(1) // the IO pool is busy with other work meanwhile
        // Fills every IO thread up to maximumPoolSize with a task that waits on the latch, so the
        // link and baseline must appear while no IO thread is free.
        repeat(PoolProvider.getInstance().getIOExecutor().maximumPoolSize) { PoolProvider.postIOTask { ioBusy.await() } }
        val running = File(app.filesDir, "crashes/bganr-now")
        try {
            plugin.features("""{"crashes":{"anr_v2":true}}""")
            // Turning v2 on must both link the running session to ANR and create its baseline
            // trace file.
            eventually { linksOf(running, Type.ANR).isNotEmpty() && File(running, "bg_anr/trace-bl.txt").exists() }
        } finally {
            // Releases the waiting tasks even when eventually fails, so later tests get a free IO
            // pool.
            ioBusy.countDown()
        }
    }

    @Test
    fun anrExitRecordsOfOldSessionsBecomeUploadedIncidentsLinkedToTheirSessions() {
        BackgroundAnrLocator.configurationsProvider.isAvailable = true
        // Starts are at 1000 and 3000 and the records at 2000 and 4000, so each record falls after
        // one session's start. The foreground record maps to fg as ANR, the cached one to bg as
        // BG_ANR.
        val fg = oldSession("bganr-fg", 1000)
        val bg = oldSession("bganr-bg", 3000)
        exitRecord(2000, REASON_ANR, IMPORTANCE_FOREGROUND, trace("fg-worker"))
        exitRecord(4000, REASON_ANR, IMPORTANCE_CACHED, trace("bg-worker"))
        startPlugin()

        // one upload per session: the early-ANR pass skips the exit record already migrated
        eventually { backend.received.count { it.path == "/crashes/anr" } == 2 && AnrReportsDbHelper.getAnrsCount() == 0L }
        // When incidents were found, the readiness filter set is noneFilter; the next test gets
        // allFilter when none were.
        assertSame(noneFilter, InstabugCore.lastReadinessFilter)
        val sent = backend.received.filter { it.path == "/crashes/anr" }.map { JSONObject(it.body) }
            .associateBy { it.getString("session_id") }
        for ((dir, type) in listOf(fg to Type.ANR, bg to Type.BG_ANR)) {
            val anr = sent.getValue(dir.name)
            assertEquals(type.name, anr["type"])
            assertEquals("v2", anr["anr_version"])
            assertTrue(anr.getString("title").contains("com.app.Work.hold"))
            val worker = if (dir == fg) "fg-worker" else "bg-worker"
            assertTrue(anr.getString("threads_details").contains(worker))
            // The record's raw trace is copied unchanged into the session's trace-mig.txt.
            assertEquals(trace(worker), File(dir, "bg_anr/trace-mig.txt").readText())
            // Each session ends with two validated links of its type: the original weak link with
            // a null id and a new link that carries the uploaded ANR's id.
            assertEquals(setOf(null to true, anr["id"] to true), linksOf(dir, type).map { it.incidentId to it.isValidated }.toSet())
        }
    }

    @Test
    fun nonAnrOrNoRecordOrNoStartTimeGivesNoIncidentAndAllFilter() {
        val none = oldSession("bganr-none", 1000)
        val user = oldSession("bganr-user", 3000)
        val timeless = oldSession("bganr-timeless", null)
        // The only record is a user-requested exit at 4000. "none" has no record after its start,
        // "user" gets a non-ANR record, and "timeless" has no start marker.
        exitRecord(4000, REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND, trace("user"))
        startPlugin()

        eventually { InstabugCore.lastReadinessFilter != null }
        assertSame(allFilter, InstabugCore.lastReadinessFilter)
        assertEquals(0L, AnrReportsDbHelper.getAnrsCount())
        for (dir in listOf(none, user, timeless)) {
            // Processing still writes trace-mig.txt, but it stays empty, and the baseline trace is
            // removed.
            assertTrue(File(dir, "bg_anr/trace-mig.txt").readText().isEmpty())
            assertFalse(File(dir, "bg_anr/trace-bl.txt").exists())
            // Both weak links of every session are validated with no incident id.
            BOTH.forEach { t -> assertEquals(listOf(null to true), linksOf(dir, t).map { it.incidentId to it.isValidated }) }
        }
    }

    @Test
    fun earlyAnrMigratorTakesForegroundAnrsNotMigratedOnce() {
        // The timestamps are relative to now, so all four records are recent; only the foreground
        // ANRs are candidates.
        val now = System.currentTimeMillis()
        exitRecord(now - 4000, REASON_ANR, IMPORTANCE_FOREGROUND, trace("migrated"))
        exitRecord(now - 3000, REASON_ANR, IMPORTANCE_FOREGROUND, trace("early"))
        exitRecord(now - 2000, REASON_ANR, IMPORTANCE_CACHED, trace("background"))
        exitRecord(now - 1000, REASON_CRASH, IMPORTANCE_FOREGROUND, trace("crash"))

        // The record at now - 4000 is passed as already migrated, so of the foreground ANRs only
        // the one at now - 3000 is taken. The cached ANR and the crash are ignored.
        AnrServiceLocator.earlyAnrMigrator(app, listOf(now - 4000))
        // later runs read the records newer than the last run only
        AnrServiceLocator.earlyAnrMigrator(app, emptyList())
        // single() proves that the second run added nothing.
        val anr = AnrReportsDbHelper.retrieveAll(app).single()
        assertEquals(Type.ANR, anr.type)
        assertTrue(anr.threadsDetails!!.contains("\"early\""))
    }

    private companion object {
        const val KEEP = 99
        val BOTH = listOf(Type.ANR, Type.BG_ANR)
    }
}
