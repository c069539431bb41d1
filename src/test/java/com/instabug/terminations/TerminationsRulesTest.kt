/*
 * Tests the rules behind termination detection: migrating old session folders against
 * ApplicationExitInfo records, the post-R and pre-R snapshot captors, the pre-R termination time
 * finder, and the detector service's task-removal handling. session builds the folder layout these
 * parts read: crashes/<id> with a <start>-sst marker file and terminations/trm-snapshot holding a
 * serialized snapshot. exit, from the base class, adds a matching exit record. Each captor test
 * passes a configuration of context, folder and a single-thread scheduler, polls with eventually
 * and shuts that scheduler down afterwards.
 */
package com.instabug.terminations

import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import com.instabug.commons.DefaultDetectorsListenersRegistry
import com.instabug.commons.snapshot.CaptorConfigurations
import com.instabug.commons.snapshot.readSerializableAsAny
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.terminations.di.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import java.io.File
import java.io.Serializable
import java.util.concurrent.Executors

class TerminationsRulesTest : TerminationsTestBase() {

    /** An old session folder started at [start] whose last snapshot is [snapshot]. */
    private fun session(id: String, start: Long, snapshot: Serializable) = File(app.filesDir, "crashes/$id").apply {
        // mkdirs also creates crashes/<id>, which the two file writes below need. The session
        // start time lives only in the -sst file name.
        File(this, "terminations").mkdirs()
        File(this, "$start-sst").createNewFile()
        File(this, "terminations/trm-snapshot").writeSerializable(snapshot)
    }

    @Test
    fun onlyUserExitAtVisibleImportanceEndingInForegroundIsTermination() {
        // The running session has a different id, so every folder built below counts as a previous
        // session.
        InstabugCore.runningSession = IBGInMemorySession("t5-now")
        // Each triple is exit reason, process importance and whether the last snapshot sample is
        // in the foreground.
        listOf(
            Triple(REASON_USER_REQUESTED, IMPORTANCE_CACHED, true),
            Triple(REASON_CRASH, IMPORTANCE_FOREGROUND, true),
            Triple(REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND, false),
            Triple(REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND_SERVICE, true)
        ).forEachIndexed { i, (reason, importance, inForeground) ->
            session("t5-s$i", 1000L * (i + 1), PostAndroidRTerminationSnapshot(listOf(!inForeground, inForeground), null))
            exit(reason, importance, 1000L * (i + 1) + 500)
        }
        // The cast fails the test unless the migrator reports a migration.
        val result = ServiceLocator.migrator(app) as MigrationResult.Migrated
        // Only t5-s3, a user-requested exit at foreground-service importance ending in the
        // foreground, becomes an incident. Cached importance, a crash reason or a background
        // ending all rule a session out.
        assertEquals(listOf("t5-s3"), result.incidents.map { it.sessionId })
        // All four sessions count as migrated, incident or not.
        assertEquals(4, result.migratedSessions.size)
    }

    @Test
    fun captorAppendsToPreviousSnapshotKeepingTenSamples() {
        val dir = File(app.filesDir, "t5-post").apply { mkdirs() }
        // A previous snapshot of ten samples, where only the first is true.
        File(dir, "trm-snapshot").writeSerializable(PostAndroidRTerminationSnapshot(List(10) { it == 0 }, "c"))
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        PostAndroidRTerminationSnapshotCaptor(CaptorConfigurations({ app }, { dir }, scheduler)).start()
        // One capture drops the oldest sample and appends true, keeping ten: nine false, then
        // true.
        val expected = PostAndroidRTerminationSnapshot(List(9) { false } + true, "c")
        eventually {
            // The write is done once trm-snapshot-old is gone and the file reads back equal. A
            // read that throws mid-write counts as not yet.
            !File(dir, "trm-snapshot-old").exists() &&
                runCatching { File(dir, "trm-snapshot").readSerializableAsAny() == expected }.getOrDefault(false)
        }
        // Stops the captor's scheduled work so it cannot run into other tests.
        scheduler.shutdownNow()
    }

    @Test
    fun failedForcedCaptureStillResumesTheCycle() {
        val dir = File(app.filesDir, "t5-force")
        var failed = false
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        PostAndroidRTerminationSnapshotCaptor(CaptorConfigurations({ app }, {
            // The folder lambda throws on its first call and returns the folder afterwards.
            if (failed) dir else { failed = true; error("no folder yet") }
        }, scheduler)).force()
        // A snapshot still appears, so a failed forced capture does not stop later captures.
        eventually { File(dir, "trm-snapshot").exists() }
        scheduler.shutdownNow()
    }

    @Test
    fun preRTerminationComesStrictlyBeforeNextForegroundWithinThreshold() {
        startPlugin().features("""{"crashes":{"terminations_threshold":10}}""")
        val provider = ServiceLocator.getTerminationsConfigurationProvider()
        // The threshold is set through features and read back from the provider before the finder
        // is built.
        eventually { provider.threshold == 10L }
        val finder = PreAndroidRTerminationTimeFinder(DefaultTerminationsValidator(provider), 1003)
        // Both snapshots are taken at 995; only the boolean differs.
        val fg = session("t5-p1", 1, PreAndroidRTerminationSnapshot(995, true, null))
        val bg = session("t5-p2", 1, PreAndroidRTerminationSnapshot(995, false, null))
        // A next foreground time within 995 + 10 gives the snapshot time: 1005 is exactly at the
        // limit.
        assertEquals(995L, finder.find(fg, 1, 1005))
        assertEquals(995L, finder.find(fg, 1, 996))
        // A missing next foreground time also gives 995.
        assertEquals(995L, finder.find(fg, 1, null))
        // 995 is not strictly after the snapshot, so no termination time is found.
        assertNull(finder.find(fg, 1, 995))
        // 1006 is past 995 + 10.
        assertNull(finder.find(fg, 1, 1006))
        // A snapshot whose boolean is false never yields a time.
        assertNull(finder.find(bg, 1, 1000))
    }

    @Test
    fun preRCaptorDropsItsSnapshotAndStopsOnDetection() {
        val dir = File(app.filesDir, "t5-pre")
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val detectors = DefaultDetectorsListenersRegistry()
        val captor = PreAndroidRTerminationSnapshotCaptor(CaptorConfigurations({ app }, { dir }, scheduler), detectors)
        captor.start()
        // Waits until the captor has written its first snapshot.
        eventually { File(dir, "trm-snapshot").exists() }
        detectors.onDetection("crash")
        // The snapshot is gone as soon as onDetection returns.
        assertFalse(File(dir, "trm-snapshot").exists())
        assertTrue(captor.isShutdown())
        scheduler.shutdownNow()
    }

    @Test
    fun taskRemovalSavesSnapshotAndStopsOnlyWhenNoTaskIsLeft() {
        InstabugCore.runningSession = IBGInMemorySession("t5-svc")
        val snapshot = File(app.filesDir, "crashes/t5-svc/terminations/trm-snapshot")
        val controller = Robolectric.buildService(TerminationsDetectorService::class.java).create()
        val service = controller.get()
        // One app task remains.
        am.setAppTasks(listOf(ShadowAppTask.newInstance()))
        service.onTaskRemoved(null)
        // While a task remains, removing a task neither saves a snapshot nor stops the service.
        assertFalse(snapshot.exists() || shadowOf(service).isStoppedBySelf)
        am.setAppTasks(emptyList())
        service.onTaskRemoved(null)
        // With no task left, the removal writes the running session's snapshot and the service
        // stops itself.
        assertTrue(snapshot.exists() && shadowOf(service).isStoppedBySelf)
        // The session gets exactly one link, with no incident id.
        assertEquals(listOf(null), links("t5-svc").map { it.incidentId })
        // Destroys the service so it does not outlive the test.
        controller.destroy()
    }
}
