/*
 * Migrates the old session folders. It reads each session's start time from its starter file,
 * orders the sessions newest first and asks the time finder, built for the given context, whether
 * each ended in a termination. Each time found becomes a termination stored in the database. A
 * failure inside one session is reported and skips only that session; a failure outside the loop
 * yields MigrationResult.Failed.
 */
package com.instabug.terminations

import android.content.Context
import androidx.annotation.WorkerThread
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.terminations.cache.TerminationsDbHelper
import com.instabug.terminations.model.Termination
import java.io.File

/**
 * Turns the old sessions that ended in a termination into stored terminations. Every old session
 * counts as migrated, whether it ended in a termination or not.
 */
internal class TerminationsMigrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val finderFactory: (Context) -> TerminationTimeFinder
) {

    @WorkerThread
    operator fun invoke(ctx: Context): MigrationResult = runCatching {
        val oldDirectories = crashesCacheDir.oldSessionsDirectories
        val finder = finderFactory(ctx)
        // Newest first, so each session is bounded by the start of the one processed before it.
        val sessions = oldDirectories
            .mapNotNull { dir -> startTimeOf(dir)?.let { dir to it } }
            .sortedByDescending { it.second }
        val incidents = sessions.mapIndexedNotNull { index, (dir, startTime) ->
            val nextStartTime = sessions.getOrNull(index - 1)?.second
            runCatching {
                finder.find(dir, startTime, nextStartTime)?.let { createTermination(ctx, dir, it) }
            }.getOrReportError(null, "Couldn't migrate termination of session ${dir.name}")
        }
        // Lists every old folder, including those skipped for lacking a readable start time.
        MigrationResult.Migrated(incidents, oldDirectories.map { it.name })
    }.getOrReportError(MigrationResult.Failed, "Failed to migrate terminations")

    /**
     * "12345-sst" gives 12345; a session without a readable start time can't be placed and is
     * skipped.
     */
    private fun startTimeOf(dir: File): Long? =
        CrashesCacheDir.getSessionStarterFile(dir)?.name?.removeSuffix("-sst")?.toLongOrNull()

    /**
     * The time found serves as the termination's id, and the session folder's name as its session
     * id.
     */
    private fun createTermination(ctx: Context, sessionDir: File, time: Long): Termination =
        Termination.Factory(
            ctx = ctx,
            id = time,
            sessionId = sessionDir.name,
            state = StateSnapshotCaptor.getStateSnapshot(sessionDir),
            reproScreenshotsDir = null
        ).also {
            TerminationsDbHelper.insert(it)
            logVerbose("Termination ${it.id} of session ${sessionDir.name} migrated")
        }
}
