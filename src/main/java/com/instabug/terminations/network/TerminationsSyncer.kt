/*
 * Sends the stored terminations to the backend one by one on the calling thread. Each one's JSON
 * is built from its captured state plus its uuid, time and session id, and then posted. Success
 * removes its row and its folder on disk. A rate-limit failure records the limit period in crash
 * settings and also removes it. Any other failure keeps it.
 */
package com.instabug.terminations.network

import android.content.Context
import androidx.annotation.WorkerThread
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.logWarning
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.terminations.cache.TerminationsDbHelper
import com.instabug.terminations.model.Termination
import org.json.JSONObject

/**
 * Sends every stored termination; one is kept for the next launch only when sending it failed for
 * another reason than the rate limit.
 */
internal class TerminationsSyncer(private val networkManager: NetworkManager) {

    @WorkerThread
    operator fun invoke(ctx: Context) {
        // A failure on one termination is reported and the loop moves on.
        TerminationsDbHelper.retrieve().forEach { termination ->
            runCatching { sync(ctx, termination) }
                .runOrReportError("Couldn't sync termination ${termination.id}")
        }
    }

    private fun sync(ctx: Context, termination: Termination) {
        val request = Request.Builder()
            .endpoint("/crashes/terminations")
            .method("POST")
            .setRequestBodyJsonObject(termination.toJson(ctx))
            .build()
        networkManager.doRequestOnSameThread(1, request, true, object : Request.Callbacks<RequestResponse?, Throwable?> {
            override fun onSucceeded(response: RequestResponse?) {
                logVerbose("Termination ${termination.id} sent, response code: ${response?.responseCode}")
                delete(ctx, termination)
            }

            override fun onFailed(error: Throwable?) {
                if (error is RateLimitedException) {
                    CrashSettings.getInstance().setLimitedUntil(error.period)
                    logWarning("Terminations are rate limited for ${error.period} s, dropping termination ${termination.id}")
                    delete(ctx, termination)
                } else {
                    logWarning("Couldn't send termination ${termination.id}: ${error?.message}")
                }
            }
        })
    }

    /**
     * The state the termination was captured with, plus its own fields.
     */
    private fun Termination.toJson(ctx: Context): JSONObject {
        // The state is loaded only while its JSON is built, then cleared.
        readStateFile(ctx)
        // A termination with no state sends only the three fields below.
        val json = state?.let { JSONObject(it.toJson()) } ?: JSONObject()
        clearStateFile()
        // reported_at carries the termination time, which is also its id.
        return json
            .put("id", metadata.uuid)
            .put("reported_at", id)
            .put("session_id", sessionId)
    }

    private fun delete(ctx: Context, termination: Termination) {
        TerminationsDbHelper.delete(termination.id)
        // The termination's folder is removed along with its row.
        termination.getSavingDirOnDisk(ctx).deleteRecursively()
    }
}
