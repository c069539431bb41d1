/*
 * Turns the traces of ANRs (apps that stopped responding) left in old session cache directories
 * into Anr incidents. Each directory is paired with a start time parsed from its session-starter
 * file, and directories without one are set aside. The rest go newest first through validate,
 * which picks the OS exit record bounded by the next newer session's start and copies its trace
 * into the session's baseline file. The file is then renamed to either a validated or a migrated
 * trace. For validated sessions, migrate builds an incident, stores it through AnrReportsDbHelper
 * and renames the trace as migrated.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.model.Anr
import com.instabug.commons.OSExitInfo
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.isAnr
import com.instabug.commons.isExplicitlyInForeground
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.safelyActOnTraceStream
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.snapshot.rename
import com.instabug.commons.utils.dropReproStepsIfNeeded
import com.instabug.commons.utils.getScreenshotsDir
import com.instabug.commons.utils.modifyWithHubData
import com.instabug.library.SpansCacheDirectory
import java.io.File

/**
 * Callers must run on Android R or newer, as the annotation requires for the OS exit info used
 * here.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal class BackgroundAnrMigrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val exitInfoExtractor: OSExitInfoExtractor,
    private val reproScreenshotsDir: SpansCacheDirectory,
    private val configurationsProvider: IBackgroundAnrConfigurationsProvider,
) : IBackgroundAnrMigrator {

    @WorkerThread
    override fun invoke(ctx: Context): MigrationResult {
        // Read outside runCatching so the fallback result can still list every old session name
        // when processing throws.
        val oldDirectories = crashesCacheDir.oldSessionsDirectories
        return runCatching {
            // Long.MAX_VALUE lets the newest session accept any exit record, since no later
            // session bounds it.
            var endSessionTimestamp = Long.MAX_VALUE
            val processedIncidentsStartTimes = mutableListOf<Long>()
            // After sortedByDescending each element runs through the later steps before the next
            // one starts, so validate sees the start of the session processed just before it. For
            // example, with starts 300, 200 and 100, the bounds are MAX_VALUE, 300 and 200.
            val list = oldDirectories
                .asSequence()
                .map(::toDirAndStartTime)
                .onEach(::markAsMigratedIfNoStartTime)
                .filterNot { it.second == null }
                .sortedByDescending { it.second }
                .onEach { logVerbose("ANRs-V2 -> Processing session ${it.first.name}") }
                .map { validate(ctx, it, endSessionTimestamp) }
                // Sessions are processed newest first, so each session's start bounds the previous one's exit info
                .onEach { endSessionTimestamp = it.startTime }
                .onEach { result ->
                    result.infoTimeStamp?.let {
                        // Only validations that reached a detected ANR carry a timestamp, so
                        // sessions without an incident add nothing here.
                        processedIncidentsStartTimes.add(it)
                    }
                }
                .filterIsInstance<ValidationResult.Migratable>()
                .mapNotNull { migrate(ctx, it) }
                .toList()

            // migratedSessions names every old directory, including timeless, invalid and failed
            // ones, not only those that produced incidents.
            MigrationResult(
                incidents = list,
                migratedSessions = oldDirectories.map { it.name },
                migratedTimeStamps = processedIncidentsStartTimes
            )
        }.getOrReportError(
            MigrationResult(emptyList(), oldDirectories.map { it.name }, emptyList()),
            "Failed to migrate Background ANRs",
            false
        )
    }

    /**
     * The starter file name is the start timestamp plus "-sst", so "1500-sst" yields 1500. A
     * missing file or a non-numeric name gives null, and a thrown error is reported and also gives
     * null.
     */
    private fun toDirAndStartTime(dir: File): Pair<File, Long?> {
        return runCatching {
            dir to CrashesCacheDir.getSessionStarterFile(dir)
                ?.name
                ?.removeSuffix("-sst")
                ?.toLongOrNull()
        }.getOrReportError(
            returnValue = dir to null, errorMessage = "ANRs-V2 -> Couldn't extract session start time"
        )
    }

    /**
     * A session without a start time cannot be matched to exit info, so its baseline trace gets
     * the migrated name right away.
     */
    private fun markAsMigratedIfNoStartTime(dirAndStartTime: Pair<File, Long?>) {
        runCatching {
            val (dir, startTimestamp) = dirAndStartTime
            if (startTimestamp != null) return

            BackgroundAnrCacheDir.searchForTraceBaselineFile(dir)?.rename("trace-mig.txt")

            logVerbose("ANRs-V2 -> Session ${dir.name} marked as migrated (no start time available)")
        }.runOrReportError("ANRs-V2 -> Couldn't mark timeless session as migrated")
    }

    private fun validate(
        ctx: Context,
        dirAndStartTime: Pair<File, Long?>,
        upperLine: Long,
    ): ValidationResult {
        val (sessionDir, startTimestamp) = dirAndStartTime

        // With no baseline file, the session is Invalid without a timestamp. requireNotNull holds
        // because timeless pairs were filtered out earlier.
        val baselineFile = runCatching {
            BackgroundAnrCacheDir.searchForTraceBaselineFile(sessionDir)
        }.getOrReportError(null, "ANRs-V2 -> Error while searching for baseline file")
            ?: return ValidationResult.Invalid(requireNotNull(startTimestamp), null)

        // Declared outside runCatching so that the failure fallback can still return a timestamp
        // set before an error.
        var anrTimeStamp: Long? = null
        return runCatching {
            val infoList = exitInfoExtractor.extract(ctx, requireNotNull(startTimestamp)).infoList

            logVerbose("ANRs-V2 -> Reasonable Info for session ${sessionDir.name} $infoList")

            // Latest exit info recorded before the next (newer) session started
            val info = infoList.lastOrNull { it.timestamp < upperLine }

            logVerbose("ANRs-V2 -> Prominent info for session ${sessionDir.name} $info")

            // The checks short-circuit, so copyTrace only overwrites the baseline with the OS
            // trace for an ANR record, and a false result from it also means no incident.
            if (info == null || !info.isAnr() || !copyTrace(baselineFile, info)) {
                logVerbose("ANRs-V2 -> No incidents detected for session ${sessionDir.name}")
                baselineFile.rename("trace-mig.txt")

                return@runCatching ValidationResult.Invalid(
                    startTime = startTimestamp,
                    infoTimeStamp = anrTimeStamp,
                )
            }

            anrTimeStamp = info.timestamp

            logVerbose("ANRs-V2 -> An incident detected for session ${sessionDir.name}")
            // The validated name is what searchForValidatedTraceFile looks for in migrate. Any
            // failure in this block renames the file back to the migrated name.
            baselineFile.rename("trace-vld.txt")
            toMigratable(dirAndStartTime, info, anrTimeStamp)
        }.runOrReportError("ANRs-V2 -> Couldn't validate session")
            .onFailure { baselineFile.rename("trace-mig.txt") }
            .getOrElse { ValidationResult.Invalid(requireNotNull(startTimestamp), anrTimeStamp) }
    }

    private fun toMigratable(
        dirAndStartTime: Pair<File, Long?>,
        info: OSExitInfo,
        anrTimeStamp: Long?,
    ) = dirAndStartTime.run {
        // Only records explicitly in the foreground count as foreground, so any other importance
        // is treated as background.
        ValidationResult.Migratable(
            first, requireNotNull(second), !info.isExplicitlyInForeground(), anrTimeStamp
        )
    }

    private fun copyTrace(baselineTraceFile: File, info: OSExitInfo): Boolean {
        // Writes the OS trace over the baseline file, and use closes the output stream even when
        // copying throws.
        return info.safelyActOnTraceStream { traceInput ->
            baselineTraceFile.outputStream().use {
                traceInput.copyTo(it)
            }
        }
    }

    private fun migrate(ctx: Context, migratable: ValidationResult.Migratable): Anr? {
        val (dir, _, isBackground) = migratable

        val trace = runCatching {
            BackgroundAnrCacheDir.searchForValidatedTraceFile(dir)
        }.getOrReportError(null, "ANRs-V2 -> Error while searching for validated trace file")
            ?: return null

        // A background ANR needs isEnabled and a foreground one needs isAnrV2Enabled. When the
        // matching flag is off, null is returned and the validated trace keeps its name.
        if (!isBackgroundEnabled(isBackground) && !isForegroundEnabled(isBackground)) return null

        // The trace is renamed as migrated whether the incident is built or the block throws, so
        // the session is not reprocessed either way. A null from createOSAnr skips the rename.
        return runCatching {
            val stateSnapshot = StateSnapshotCaptor.getStateSnapshot(dir)
            stateSnapshot.modifyWithHubData()
            stateSnapshot.dropReproStepsIfNeeded(16)
            val screenshotsDir = stateSnapshot?.getScreenshotsDir(reproScreenshotsDir, 16)

            Anr.Factory().createOSAnr(
                ctx,
                trace.inputStream(),
                stateSnapshot,
                IncidentMetadata.Factory.create(),
                dir.name,
                screenshotsDir,
                isBackground,
            )?.also {
                it.anrState = 1
                trace.rename("trace-mig.txt")
                it.anrVersion = "v2"
                AnrReportsDbHelper.insert(it)
                logVerbose("ANRs-V2 -> Session ${dir.name} migrated")
            }
        }.also { result ->
            result.onFailure { trace.rename("trace-mig.txt") }
        }.getOrReportError(
            returnValue = null,
            errorMessage = "ANRs-V2 -> Error while creating Anr incident."
        )
    }

    private fun isForegroundEnabled(isBackground: Boolean) =
        !isBackground && configurationsProvider.isAnrV2Enabled

    private fun isBackgroundEnabled(isBackground: Boolean) =
        isBackground && configurationsProvider.isEnabled
}
