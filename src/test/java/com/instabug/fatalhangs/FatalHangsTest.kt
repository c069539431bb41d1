/*
 * Tests fatal-hang detection, caching and sending. With a running session and a started activity,
 * enabling fatal_hangs and waking the plugin turns a blocked main thread into a cached hang. That
 * hang is then sent to a path ending in /fatal_hangs and removed from the cache. hangsSent counts
 * such requests on the test backend, and cache reads go through the locator's manager. The other
 * tests check that no hang appears without a started activity or with the feature off, that the
 * store keeps at most 100 hangs, and that failed sends keep them.
 */
package com.instabug.fatalhangs

import com.instabug.PluginTest
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.model.v3Session.IBGInMemorySession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FatalHangsTest : PluginTest() {
    private val cache get() = FatalHangsServiceLocator.getFatalHangsCacheManager()
    private val hangsSent get() = backend.received.count { it.path.endsWith("/fatal_hangs") }

    /** Leaves the main looper alone (a blocked main thread) for [millis]. */
    private fun blockMain(millis: Long, until: () -> Boolean = { false }) {
        // The test thread sleeps instead of running Robolectric's main looper, so queued
        // main-thread work does not run and the thread looks hung. The loop ends early once until
        // returns true.
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test
    fun blockedMainThreadBecomesCachedHangThatIsSent() {
        // Both a running session and a started activity are set before the plugin starts.
        InstabugCore.runningSession = IBGInMemorySession("t4-fh-1")
        InstabugCore.startedActivitiesCount = 1
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"fatal_hangs":true}}""")
        plugin.wake()
        // Blocks for up to 10 s, stopping as soon as a hang request arrives.
        blockMain(10_000) { hangsSent > 0 }
        eventually { cache.retrieveAll(app).isEmpty() }
        assertEquals(1, hangsSent)
        val data = plugin.getSessionDataController().collectSessionsData(listOf("t4-fh-1"))
        // The session data for t4-fh-1 holds exactly one hang under "fh".
        assertEquals(1, data.getValue("t4-fh-1").featureData.getJSONArray("fh").length())
    }

    @Test
    fun noDetectorWithoutStartedActivityOrWithFeatureOff() {
        InstabugCore.startedActivitiesCount = 1
        val plugin = startPlugin()
        plugin.wake()
        // The feature is switched on only after the started-activity count drops to 0, so the
        // second wake starts no detection either.
        InstabugCore.startedActivitiesCount = 0
        plugin.features("""{"crashes":{"fatal_hangs":true}}""")
        plugin.wake()
        blockMain(3_000)
        assertEquals(0, hangsSent)
        assertTrue(cache.retrieveAll(app).isEmpty())
    }

    @Test
    fun storeLimitFailedSyncAndFeatureOff() {
        // Every request gets 500, so no send succeeds.
        backend.failWith(500)
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"fatal_hangs":true}}""")
        val ids = List(101) { FatalHang("m", "[]", null, "t4-fh-3").also { h -> cache.insert(h, app) }.id }
        // 101 inserts exceed the limit of 100, and the first hang inserted is dropped.
        assertEquals(ids.drop(1), cache.retrieveAll(app).map { it.id })

        // Network activation triggers a send attempt.
        plugin.handleSDKCoreEvent(IBGSdkCoreEvent.NetworkActivated)
        assertTrue(hangsSent > 0)
        // After the 500, all 100 hangs stay cached.
        assertEquals(100, cache.retrieveAll(app).size)

        plugin.features("""{"crashes":{"fatal_hangs":false}}""")
        // Turning the feature off empties the cache.
        eventually { cache.retrieveAll(app).isEmpty() }
    }
}
