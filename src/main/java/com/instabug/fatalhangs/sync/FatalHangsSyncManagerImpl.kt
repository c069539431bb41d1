/*
 * Sends cached fatal hangs one at a time, in the cache's oldest-first order, each as a POST built
 * from its state and thread data. The rate limit in CrashSettings is checked before each hang and
 * is set by a rate-limited answer. One such answer therefore makes the rest of the loop drop its
 * hangs. Deletion is passed to send as a callback.
 */
package com.instabug.fatalhangs.sync

import com.instabug.commons.logging.logDebug
import com.instabug.commons.logging.logError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.settings.CrashSettings
import com.instabug.fatalhangs.cache.FatalHangsCacheManager
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import org.json.JSONObject

/**
 * Sends each cached hang. A sent hang is linked to its session and deleted; a rate-limited one
 * (by the answer, or while the limit lasts) is deleted unsent; any other failure keeps it for the
 * next sync.
 */
internal class FatalHangsSyncManagerImpl : FatalHangsSyncManager {

    override fun syncFatalHangs() {
        // An exception anywhere stops the loop, and hangs not yet reached stay cached.
        runCatching {
            val context = FatalHangsServiceLocator.getContext()
            val cacheManager = FatalHangsServiceLocator.getFatalHangsCacheManager()
            cacheManager.retrieveAll(context).forEach { hang ->
                if (CrashSettings.getInstance().isRateLimited) {
                    logDebug("Fatal hangs are rate limited, dropping fatal hang ${hang.id}")
                    cacheManager.delete(hang.id, context)
                } else {
                    send(hang) { cacheManager.delete(hang.id, context) }
                }
            }
        }.runOrReportError("Couldn't sync fatal hangs")
    }

    private fun send(hang: FatalHang, deleteHang: () -> Unit) {
        val request = Request.Builder()
            .endpoint(ENDPOINT)
            .method("POST")
            .setRequestBodyJsonObject(hang.toJson())
            .build()
        // The third argument is true, so connectivity is checked for each request.
        FatalHangsServiceLocator.getNetworkManager().doRequestOnSameThread(
            REQUEST_TYPE,
            request,
            true,
            object : Request.Callbacks<RequestResponse?, Throwable?> {
                override fun onSucceeded(response: RequestResponse?) {
                    logVerbose("Fatal hang ${hang.id} sent, response code: ${response?.responseCode}")
                    // The hang is linked to its session before the token below is set.
                    FatalHangsServiceLocator.getSessionLinker().link(hang, 1)
                    hang.temporaryServerToken = response?.responseBody?.let {
                        // A body that is not JSON, or that lacks a non-empty "id", leaves the
                        // token null.
                        runCatching { JSONObject(it.toString()).optString("id") }.getOrNull()?.takeIf { id -> id.isNotEmpty() }
                    }
                    deleteHang()
                }

                override fun onFailed(error: Throwable?) {
                    if (error is RateLimitedException) {
                        // Stores the end of the limit, period seconds from now; the hang is
                        // deleted, not retried.
                        CrashSettings.getInstance().setLimitedUntil(error.period)
                        deleteHang()
                    } else {
                        // The hang stays cached and is sent again on the next sync.
                        logError("Sending fatal hang ${hang.id} failed", error)
                    }
                }
            }
        )
    }

    /** The state's fields, plus the hang's title, threads and id. */
    private fun FatalHang.toJson(): JSONObject =
        (state?.toJson()?.let { JSONObject(it) } ?: JSONObject())
            .put("title", mainThreadData)
            .put("threads_details", threadsDetails)
            .put("id", id)

    private companion object {
        // Endpoint and request type shared by every fatal hang request.
        const val ENDPOINT = "/crashes/fatal_hangs"
        const val REQUEST_TYPE = 1
    }
}
