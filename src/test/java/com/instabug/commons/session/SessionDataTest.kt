/*
 * Tests the incident ids that the plugin hands to the host per session, and the linker that builds
 * them. The first test links a running session, records a real uncaught crash, collects data for
 * that session and for an unknown one, then drops both. The second test calls the linker directly
 * to show duplicate weak links, validation with and without an id, and the cap on fatal-hang
 * entries.
 */
package com.instabug.commons.session

import com.instabug.PluginTest
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.mapRows
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.core.InstabugCore
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.model.v3Session.IBGInMemorySession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionDataTest : PluginTest() {
    @Test
    fun hostGetsIncidentIdsPerSessionThenDropsThem() {
        InstabugCore.runningSession = IBGInMemorySession("t4-s")
        val plugin = startPlugin()
        plugin.features("""{"crashes":{"anr_v2":true}}""")
        plugin.wake()
        val links = { CommonsLocator.getSessionIncidentCachingHandler().queryIncidentsBySessionsIds(listOf("t4-s")) }
        // Waits for the running session's ANR weak link, which has no id yet, before causing the
        // crash.
        eventually { links().any { it.incidentType == Incident.Type.ANR && it.incidentId == null } }
        // Throws on a new thread and joins it, so the uncaught-exception path records the crash
        // before the checks.
        Thread { throw IllegalStateException("t4") }.apply { start() }.join()

        val ids = listOf("t4-s", "t4-none")
        val data = { plugin.getSessionDataController().collectSessionsData(ids).mapValues { it.value.featureData.toString() } }
        val crashId = CrashesDatabase.database.query("crashes_table", null, null, null, null, null, null)!!
            .mapRows { it.getString(it.getColumnIndexOrThrow("crash_id")) }.single()
        // Only the validated crash id is reported, under "f"; the pending ANR weak link adds no
        // key, and an unknown session gives "{}".
        assertEquals(mapOf("t4-s" to """{"f":["$crashId"]}""", "t4-none" to "{}"), data())
        assertTrue(("crash_captured" to 1) in IBGDiagnostics.loggedEvents)
        // Dropping clears both the reported data and every link row of those sessions.
        plugin.getSessionDataController().dropSessionData(ids)
        assertEquals(ids.associateWith { "{}" }, data())
        assertEquals(0, links().size)
    }

    @Test
    fun weakLinksAndTrim() {
        val linker = CommonsLocator.getSessionLinker()
        linker.weakLink("t4-w", Incident.Type.ANR)
        linker.weakLink("t4-w", Incident.Type.BG_ANR)
        // Linking the same session and type a second time adds no row: 2 weak links plus 101 hangs
        // make the 103 rows counted below.
        linker.weakLink("t4-w", Incident.Type.ANR)
        linker.weakLink("t4-w2", Incident.Type.ANR)
        linker.validateWeakLink("t4-w", "a1", Incident.Type.ANR)
        // Validating with a null id marks the BG_ANR link as done, but it adds no entry, which is
        // why the keys are only "anr" and "fh".
        linker.validateWeakLink("t4-w", null, Incident.Type.BG_ANR)
        val hangs = List(101) { FatalHang("m", "[]", null, "t4-w").also { h -> linker.link(h, 1) }.id }
        val data = CommonsLocator.getSessionIncidentCachingHandler().queryIncidentsBySessionsIds(listOf("t4-w"))
        assertEquals(103 to 0, data.size to data.count { !it.isValidated })
        val json = CrashesSessionsDataController.collectSessionsData(listOf("t4-w"))
            .getValue("t4-w").featureData
        assertEquals(listOf("anr", "fh"), json.keys().asSequence().sorted().toList())
        assertEquals("[\"a1\"]", json.getJSONArray("anr").toString())
        // 101 hangs were linked, and only the newest 100 are reported; the first one is left out.
        assertEquals(hangs.drop(1), List(100) { json.getJSONArray("fh").getString(it) })
        // t4-w2 still has an unvalidated weak link, so it is not ready.
        assertEquals(mapOf("t4-w" to true, "t4-w2" to false), linker.inspectDataReadiness(listOf("t4-w", "t4-w2")))
    }
}
