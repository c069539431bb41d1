/*
 * Wraps the OS exit records in OSExitInfo, whose trace stream is opened only when asked for.
 * extract keeps the records newer than a baseline and reports the newest timestamp as the next
 * baseline. The key-based overload keeps that baseline in the crashes preferences between calls.
 */
package com.instabug.commons

import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.commons.preferences.crashesPreferences
import com.instabug.commons.utils.exitInfo

/**
 * Reads the OS exit records of this app, oldest first.
 */
@RequiresApi(Build.VERSION_CODES.R)
class DefaultOSExitInfoExtractor : OSExitInfoExtractor {

    override fun extract(ctx: Context, extractionBaseline: Long): OSExitInfoExtractor.Result {
        val infoList = ctx.exitInfo
            .filter { it.timestamp > extractionBaseline }
            .map { it.toOSExitInfo() }
            .sortedBy { it.timestamp }
        // E.g. baseline 100 with records at 150 and 120 gives 120, 150 and a new baseline of 150;
        // with no newer record the baseline stays 100.
        val currentBaseline = infoList.lastOrNull()?.timestamp ?: extractionBaseline
        return OSExitInfoExtractor.Result(extractionBaseline, currentBaseline, infoList)
    }

    override fun extractByCount(ctx: Context, count: Int): List<OSExitInfo> =
        ctx.exitInfo.take(count).map { it.toOSExitInfo() }.sortedBy { it.timestamp }

    /**
     * Reads the records newer than the baseline stored under the spec's key (its default the
     * first time), then stores the newest record's time, so each record is read once.
     */
    fun extract(ctx: Context, baselineSpecs: Pair<String, Long>): OSExitInfoExtractor.Result {
        val (key, default) = baselineSpecs
        // Without crashes preferences the default baseline is used and nothing is stored.
        val baseline = crashesPreferences?.getLong(key, default) ?: default
        return extract(ctx, baseline).also {
            crashesPreferences?.edit()?.putLong(key, it.currentBaseline)?.commit()
        }
    }

    private fun ApplicationExitInfo.toOSExitInfo() =
        OSExitInfo(reason, timestamp, importance) { traceInputStream }
}
