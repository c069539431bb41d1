/*
 * Tests that OS exit records are logged as diagnostics events when the plugin wakes, and how the
 * diagnostics, crash_reporting and anr flags gate them. wakeAfterExits adds one exit record per
 * reason with a strictly rising timestamp, clears the logged events, wakes the plugin and returns
 * the names of the events logged.
 */
package com.instabug.commons.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import com.instabug.PluginTest
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.diagnostics.IBGDiagnostics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

class DiagnosticsTest : PluginTest() {
    /**
     * Starts a minute in the past and is incremented before each record, so every record is newer
     * than all earlier ones, including records from earlier calls.
     */
    private var time = System.currentTimeMillis() - 60_000

    private fun Plugin.wakeAfterExits(vararg reasons: Int): List<String> {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        reasons.forEach { manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(it).setTimestamp(++time).build()) }
        IBGDiagnostics.loggedEvents.clear()
        wake()
        return IBGDiagnostics.loggedEvents.map { it.first }
    }

    @Test
    fun eachOSExitRecordIsReportedOnce() {
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"diagnostics":true}}""")
        // The second call adds no records and must log nothing, so records reported on the first
        // wake are not reported again.
        assertEquals(listOf("anr_os_exit", "crash_os_exit"), plugin.wakeAfterExits(REASON_ANR, REASON_CRASH))
        assertEquals(emptyList<String>(), plugin.wakeAfterExits())
    }

    @Test
    fun unavailableOrCrashReportingOffOrFalsePredicateReportsNothing() {
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"diagnostics":false}}""")
        assertEquals(emptyList<String>(), plugin.wakeAfterExits(REASON_CRASH))
        plugin.features("""{"crashes":{"diagnostics":true,"crash_reporting":false}}""")
        assertEquals(emptyList<String>(), plugin.wakeAfterExits(REASON_CRASH))
        // With ANR turned off, the ANR record is skipped but the crash record is still logged; the
        // wait makes sure the flag has been applied first.
        plugin.features("""{"crashes":{"crash_reporting":true,"anr":false}}""")
        eventually { !AnrServiceLocator.anrConfigurationProvider.isAnrEnabled }
        assertEquals(listOf("crash_os_exit"), plugin.wakeAfterExits(REASON_ANR, REASON_CRASH))
    }
}
