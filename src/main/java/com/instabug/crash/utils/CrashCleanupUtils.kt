/*
 * Deletes leftover ANR folder entries whose names are not among the ids stored in the ANR
 * database.
 */
package com.instabug.crash.utils

import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.models.Incident
import com.instabug.library.Instabug

internal object CrashCleanupUtils {
    /**
     * Deletes the folders of ANRs that are no longer stored.
     */
    fun cleanStaleANRStateFiles() {
        // Without an application context, nothing is deleted.
        val ctx = Instabug.getApplicationContext() ?: return
        val storedIds = AnrReportsDbHelper.getAnrIds().toSet()
        // Both the foreground and background ANR folders are scanned; a folder whose listing is
        // null is skipped.
        listOf(Incident.Type.ANR, Incident.Type.BG_ANR).forEach { type ->
            DiskHelper.getIncidentSavingDirectory(ctx, type.name, "").listFiles()
                ?.filterNot { it.name in storedIds }
                ?.forEach { it.deleteRecursively() }
        }
    }
}
