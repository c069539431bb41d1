/*
 * Turns process-exit records from the OS into stored early ANR reports. invoke checks that ANR V2
 * and the last SDK state are enabled. It then reads exit records, either by a fixed count or since
 * the stored last-migration time, and keeps only new foreground ANRs. Each one is built into an
 * Anr from its trace stream and inserted through AnrReportsDbHelper. After that pass it stores the
 * current time as the last-migration time, which becomes the lower bound for the next run.
 */
package com.instabug.anr.early_anr

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.model.Anr
import com.instabug.commons.OSExitInfo
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.isAnr
import com.instabug.commons.isExplicitlyInForeground
import com.instabug.commons.logging.logDebug
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.utils.updateScreenShotAnalytics
import com.instabug.crash.Constants
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils

@RequiresApi(Build.VERSION_CODES.R)
internal class EarlyAnrMigrator(
    private val configurationsProvider: AnrConfigurationProvider,
    private val infoExtractor: OSExitInfoExtractor
) : IEarlyAnrMigrator {

    override fun invoke(ctx: Context, migratedAnrsTimestamps: List<Long>) {
        runCatching {
            // Null when ANR V2 is disabled or the last SDK state was not enabled. The second check
            // only runs if the first passes.
            val extractor = infoExtractor.takeIf { configurationsProvider.isAnrV2Enabled }
                ?.takeIf { InstabugCore.isLastSDKStateEnabled(ctx) }
            if (extractor != null) {
                logDebug("ANRs-V2 -> getting exit info")
                // The chain keeps entries where both isAnr and isExplicitlyInForeground hold and
                // drops any whose timestamp is already in migratedAnrsTimestamps. It also skips
                // any entry whose trace stream is null.
                getInfoList(extractor, ctx)
                    ?.also { logDebug("ANRs-V2 -> filtering exit info list $it") }
                    ?.filter { it.isAnr() && it.isExplicitlyInForeground() }
                    ?.filterNot { migratedAnrsTimestamps.contains(it.timestamp) }
                    ?.mapNotNull { createEarlyAnr(it, ctx) }
                    ?.forEach { AnrReportsDbHelper.insert(it) }
            }
            // This runs even when the extractor is null, so the stored time still advances while
            // the feature is off. An exception earlier in the block skips it and leaves the old
            // time in place.
            updateLastMigrationTime()
        }.runOrReportError("ANRs-V2 -> something went wrong while capturing early anr", true)
    }

    private fun getInfoList(extractor: OSExitInfoExtractor, ctx: Context) = when {
        // With no migration recorded there is no time bound, so this uses extractByCount with a
        // count of 5 instead.
        isLastMigrationTimeHasDefaultValue() -> {
            extractor.extractByCount(ctx, 5)
        }
        else -> {
            val lastMigrationTimestamp = configurationsProvider.lastEarlyAnrMigrationMillis
            extractor.extract(ctx, lastMigrationTimestamp).infoList
        }
    }

    private fun createEarlyAnr(info: OSExitInfo, ctx: Context) =
        info.traceStream()
            ?.also { logDebug("ANRs-V2 -> found Anr $info and added for sync ") }
            ?.let { inputStream ->
                val state = State.getNonChangingState(ctx)
                state.updateScreenShotAnalytics()
                Anr.Factory().createEarlyAnr(
                    ctx,
                    inputStream,
                    state,
                    IncidentMetadata.Factory.create()
                )
            }

    private fun updateLastMigrationTime() {
        configurationsProvider.lastEarlyAnrMigrationMillis = TimeUtils.currentTimeMillis()
    }

    /**
     * True while the stored time still equals the default value paired with
     * LAST_EARLY_ANR_MIGRATION_MILLIS.
     */
    private fun isLastMigrationTimeHasDefaultValue() =
        (configurationsProvider.lastEarlyAnrMigrationMillis ==
            Constants.Preferences.LAST_EARLY_ANR_MIGRATION_MILLIS.second)
            .also {
                if (it) {
                    logDebug(
                        "ANRs-V2 -> last migration time is ${
                            configurationsProvider.lastEarlyAnrMigrationMillis
                        }"
                    )
                }
            }
}
