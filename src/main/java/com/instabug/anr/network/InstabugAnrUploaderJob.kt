/*
 * Runs as one shared job. start hands the work to the single-thread "ANR" networking executor,
 * which reads every stored ANR in rowid order. Each ANR is uploaded on that same thread, so one
 * request finishes before the next begins. A failure for one ANR is caught and reported on its
 * own, so the rest still go out.
 */
package com.instabug.anr.network

import android.content.Context
import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.model.Anr
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/**
 * Sends every stored ANR to the backend, one at a time; an ANR leaves the store once sent, or once
 * the backend rate-limits it.
 */
internal class InstabugAnrUploaderJob private constructor() : InstabugNetworkJob() {

    override fun start() {
        PoolProvider.getNetworkingSingleThreadExecutorService("ANR").execute {
            val ctx = Instabug.getApplicationContext() ?: return@execute
            AnrReportsDbHelper.retrieveAll(ctx).forEach { anr ->
                runCatching { upload(ctx, anr) }.runOrReportError("Error while uploading ANR ${anr.id}")
            }
        }
    }

    private fun upload(ctx: Context, anr: Anr) {
        // While rate-limited, ANRs are dropped without a request instead of being kept for later.
        if (CrashSettings.getInstance().isRateLimited) {
            AnrReportsDbHelper.delete(ctx, anr)
            return
        }
        NetworkManager().doRequestOnSameThread(1, anr.toRequest(), true, object : Request.Callbacks<RequestResponse?, Throwable?> {
            override fun onSucceeded(response: RequestResponse?) {
                // The server's "id" becomes the token; after the row is removed, the crash-sent
                // callback gets metadata mapped from the ANR.
                anr.temporaryServerToken = (response?.responseBody as? String)?.let { JSONObject(it).optString("id") }
                AnrReportsDbHelper.delete(ctx, anr)
                CommonsLocator.getCrashMetadataCallback().onCrashSent(CommonsLocator.crashMetadataMapper.toMetadata(anr))
            }

            override fun onFailed(error: Throwable?) {
                // Any other failure keeps the row, so the ANR is sent again on the next start.
                if (error is RateLimitedException) {
                    // Records the period, so later ANRs take the rate-limit branch above.
                    CrashSettings.getInstance().setLimitedUntil(error.period)
                    AnrReportsDbHelper.delete(ctx, anr)
                }
            }
        })
    }

    private fun Anr.toRequest(): Request = Request.Builder()
        .endpoint("/crashes/anr")
        .method("POST")
        .setRequestBodyJsonObject(
            JSONObject(state?.toJson() ?: "{}")
                .put("id", id)
                .put("title", mainThreadData)
                .put("threads_details", threadsDetails)
                .put("type", type.name)
                .put("anr_version", anrVersion)
        )
        .build()

    companion object {
        private val instance = InstabugAnrUploaderJob()

        @JvmStatic
        fun getInstance(): InstabugAnrUploaderJob = instance
    }
}
