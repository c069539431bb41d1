/*
 * Robolectric tests of the main-thread ANR feature, driven through the plugin's wake, sleep, stop
 * and features calls. NotRespondingActivityManager makes the OS report this process as not
 * responding, and foreground sets how important the process looks. Whether the detector is running
 * is read by counting live threads named "ibg-anr-detector". One test follows a blocked main
 * thread from stored ANR to session data to upload. The others check when the detector starts and
 * stops, and what happens to a stored ANR when the upload fails or is rate limited.
 */
package com.instabug.anr

import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Process
import com.instabug.PluginTest
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.model.Anr
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/** Stands for the OS: it lists this process as not responding (Robolectric has no setter for it). */
@Implements(ActivityManager::class)
class NotRespondingActivityManager : ShadowActivityManager() {
    /**
     * Every call returns one record with this process's pid and NOT_RESPONDING, so the detector
     * finds the process in error state the moment it asks.
     */
    @Implementation
    protected fun getProcessesInErrorState(): List<ProcessErrorStateInfo> =
        listOf(ProcessErrorStateInfo().apply { pid = Process.myPid(); condition = ProcessErrorStateInfo.NOT_RESPONDING })
}

@Config(shadows = [NotRespondingActivityManager::class])
class AnrDetectionTest : PluginTest() {

    /**
     * Replaces the shadow's whole process list with one entry for this pid, using
     * IMPORTANCE_FOREGROUND when yes and IMPORTANCE_CACHED otherwise.
     */
    private fun foreground(yes: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            processName = app.packageName
            importance = if (yes) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        })
    )

    /**
     * Only threads that are still alive and have exactly this name count, so a detector that was
     * stopped and has exited drops out of the total.
     */
    private fun detectors() = Thread.getAllStackTraces().keys.count { it.name == "ibg-anr-detector" && it.isAlive }

    /**
     * Polls for up to 3000 ms, which gives detector threads started or stopped on other threads
     * time to settle.
     */
    private fun awaitDetectors(n: Int) = eventually(3_000) { detectors() == n }

    @Test
    fun blockedMainThreadBecomesStoredAnrThatIsUploaded() {
        foreground(true)
        val plugin = startPlugin()
        plugin.wake()
        // The main looper is not idled here: the main thread stays blocked past the 5 s threshold.
        val end = System.currentTimeMillis() + 12_000
        // Polls every 100 ms for up to 12 s and stops early once a row exists; single() on the
        // next line fails if nothing or more than one ANR was stored.
        while (AnrReportsDbHelper.getAnrsCount() == 0L && System.currentTimeMillis() < end) Thread.sleep(100)
        val anr = AnrReportsDbHelper.retrieveAll(app).single()
        assertEquals(1, anr.anrState)
        assertEquals("session-1", anr.sessionId)
        assertTrue(anr.mainThreadData!!.contains("ANRError"))
        // The session data for "session-1" must list the stored ANR's id as the first entry under
        // "anr".
        val data = plugin.getSessionDataController().collectSessionsData(listOf("session-1"))
        assertEquals(anr.id, data.getValue("session-1").featureData.getJSONArray("anr").getString(0))

        // NetworkActivated starts the upload, and a successful send deletes the row, so the count
        // falling to 0 shows the upload finished.
        plugin.handleSDKCoreEvent(IBGSdkCoreEvent.NetworkActivated)
        eventually { AnrReportsDbHelper.getAnrsCount() == 0L }
        val sent = backend.received.single { it.path == "/crashes/anr" }
        assertTrue(sent.body.contains(anr.id))
    }

    @Test
    fun detectorRunsOnlyWithAnrOnV2OffInForegroundAndStopsOnSleepOrStop() {
        val plugin = startPlugin()
        foreground(false)
        plugin.wake()
        // In the cached importance, wake starts no detector.
        awaitDetectors(0)

        foreground(true)
        plugin.wake()
        // A second wake in the foreground must not start a second thread; the count stays at
        // exactly 1.
        plugin.wake()
        awaitDetectors(1)

        plugin.features("""{"crashes":{"anr_v2":true}}""")
        awaitDetectors(0)
        plugin.wake()
        awaitDetectors(0)

        plugin.features("""{"crashes":{"anr_v2":false,"anr":false}}""")
        // Waits until the flag has been applied, so the wake that follows sees ANR turned off.
        eventually { !AnrServiceLocator.anrConfigurationProvider.isAnrEnabled }
        plugin.wake()
        awaitDetectors(0)

        plugin.features("""{"crashes":{"anr":true}}""")
        awaitDetectors(1)
        plugin.sleep()
        awaitDetectors(0)
        plugin.wake()
        // Calling stop straight after wake must still leave no detector running.
        plugin.stop()
        awaitDetectors(0)
    }

    @Test
    fun failedUploadKeepsTheAnrAndRateLimitDropsIt() {
        val plugin = startPlugin()
        // Inserts one ANR straight into the database, skipping detection, so that only the upload
        // path is tested.
        AnrReportsDbHelper.insert(Anr.Factory().createAnr(app, 5000)!!)
        backend.failWith(500)
        plugin.handleSDKCoreEvent(IBGSdkCoreEvent.NetworkActivated)
        eventually { backend.received.any { it.path == "/crashes/anr" } }
        // The short pause lets the failed response be handled before the test asserts that the row
        // was kept.
        Thread.sleep(300)
        assertEquals(1L, AnrReportsDbHelper.getAnrsCount())

        // A rate-limited answer deletes the ANR instead of keeping it for a retry, and
        // CrashSettings records the limit.
        backend.rateLimitFor(60)
        plugin.handleSDKCoreEvent(IBGSdkCoreEvent.NetworkActivated)
        eventually { AnrReportsDbHelper.getAnrsCount() == 0L }
        assertTrue(CrashSettings.getInstance().isRateLimited)
    }
}
