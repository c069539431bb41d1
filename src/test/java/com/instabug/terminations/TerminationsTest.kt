/*
 * Provides shared helpers for termination tests and one end-to-end check. TerminationsTestBase
 * reaches the shadowed ActivityManager, adds ApplicationExitInfo records with a given reason,
 * importance and timestamp, and queries the incidents linked to a session. TerminationsTest runs
 * session t5-a with terminations on, stops the plugin and records a user-requested foreground exit
 * just after t5-a's start. It then restarts under a new session and expects t5-a to be sent as a
 * foreground termination and linked to it.
 */
package com.instabug.terminations

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import com.instabug.PluginTest
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.IBGInMemorySession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

abstract class TerminationsTestBase : PluginTest() {
    /**
     * This is a getter, so each use shadows the ActivityManager of the current app.
     */
    protected val am get() = shadowOf(app.getSystemService(ActivityManager::class.java))

    protected fun exit(reason: Int, importance: Int, time: Long) = am.addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setReason(reason).setImportance(importance).setTimestamp(time).build()
    )

    protected fun links(session: String) =
        CommonsLocator.getSessionIncidentCachingHandler().queryIncidentsBySessionsIds(listOf(session))
}

class TerminationsTest : TerminationsTestBase() {
    private val sent get() = backend.received.filter { it.path.endsWith("/crashes/terminations") }

    @Test
    fun userTerminationInForegroundIsStoredLinkedAndSent() {
        InstabugCore.runningSession = IBGInMemorySession("t5-a")
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"terminations":true}}""")
        val dir = File(app.filesDir, "crashes/t5-a")
        // Both snapshot files must exist before stopping, since the restart judges t5-a by them.
        eventually { File(dir, "terminations/trm-snapshot").exists() && File(dir, "state_snapshot").exists() }
        plugin.stop()
        // The session start is parsed from the <start>-sst file's name.
        val start = dir.list()!!.first { it.endsWith("-sst") }.removeSuffix("-sst").toLong()
        // The exit comes 1 ms after that start, so it falls within t5-a.
        exit(REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND, start + 1)
        // A new running session turns t5-a into a previous session that the restart inspects.
        InstabugCore.runningSession = IBGInMemorySession("t5-b")
        plugin.start(app)
        eventually { sent.isNotEmpty() }
        val body = JSONObject(sent.single().body)
        assertEquals(listOf("t5-a", "foreground"), listOf(body.getString("session_id"), body.getString("app_status")))
        // Links with no incident id are dropped, leaving only the termination's link.
        val linked = links("t5-a").filter { it.incidentId != null }
        assertEquals(listOf(Incident.Type.Termination), linked.map { it.incidentType })
    }
}
