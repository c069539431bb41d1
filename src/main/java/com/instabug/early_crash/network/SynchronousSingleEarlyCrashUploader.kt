/*
 * Uploads one cached early crash on the calling thread and returns the follow-up cache work as a
 * Runnable instead of doing it. invoke checks the rate limit first, and while limited it returns a
 * task that only deletes the crash. Otherwise syncCrash builds the request, stamps the start time,
 * sends it and completes a future with a success or failure task, which get() then hands back. On
 * success the crash is deleted, the start stamp is zeroed and the last crash time is set. A
 * rate-limited failure stores the limit period and deletes the crash. Any other failure is
 * reported and leaves the crash cached.
 */
package com.instabug.early_crash.network

import androidx.annotation.VisibleForTesting
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.SimpleCompletableFuture
import org.json.JSONObject
import java.util.concurrent.Future

internal class SynchronousSingleEarlyCrashUploader(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val requestFactory: ParameterizedFactory<Request, JSONObject>,
    private val networkManager: NetworkManager,
    private val crashSettings: CrashSettings
) : SingleEarlyCrashUploader<Runnable> {

    private fun handleRateLimit(id: String, cacheExecMode: ExecutionMode) {
        cacheHandler.delete(id, cacheExecMode)
        InstabugSDKLogger.d(
            "IBG-CR",
            String.format(
                "You've reached the maximum number of requests in %s. You can read more about our rate limiting policy at this link: https://docs.instabug.com/docs/rate-limits",
                "Crashes"
            )
        )
    }

    private fun handleRateLimitResponse(
        id: String,
        cacheExecMode: ExecutionMode,
        exception: RateLimitedException
    ) {
        // The period from the exception is saved in settings before the crash is dropped.
        crashSettings.setLimitedUntil(exception.period)
        handleRateLimit(id, cacheExecMode)
    }

    private fun syncCrash(id: String, jsonObject: JSONObject, cacheExecMode: ExecutionMode, successHandler: ((RequestResponse?) -> Unit)?): Future<Runnable?> {
        val future = SimpleCompletableFuture<Runnable?>()

        // If the factory returns null, no request is sent and the start time stays untouched.
        requestFactory.create(jsonObject)?.also {
            crashSettings.lastRequestStartedAt = TimeUtils.currentTimeMillis()
            // The request runs on this thread, so the callback has normally completed the future
            // before the isDone check below.
            networkManager.doRequestOnSameThread(
                1,
                it,
                true,
                object : Request.Callbacks<RequestResponse?, Throwable?> {
                    override fun onSucceeded(response: RequestResponse?) {
                        // The handlers are wrapped in a task rather than run here, so the deletion
                        // and the success callback happen only when the caller runs the returned
                        // Runnable.
                        future.complete {
                            onSyncSuccess(id, response, cacheExecMode)
                            successHandler?.invoke(response)
                        }
                    }

                    override fun onFailed(error: Throwable?) {
                        future.complete { onSyncFailure(id, error, cacheExecMode) }
                    }
                }
            )
        }

        // No request was made, so complete with a no-op task
        if(future.isDone.not()) future.complete{}
        return future
    }

    @VisibleForTesting
    fun onSyncSuccess(crashId: String, response: RequestResponse?, cacheExecMode: ExecutionMode) {
        cacheHandler.delete(crashId, cacheExecMode)
        // Zero here clears the start stamp set before the request.
        crashSettings.lastRequestStartedAt = 0L
        logVerbose("reporting EarlyCrash request Succeeded, Response code: ${response?.responseCode}")
        crashSettings.lastCrashTime = TimeUtils.currentTimeMillis()
    }

    @VisibleForTesting
    fun onSyncFailure(crashId: String, error: Throwable?, cacheExecMode: ExecutionMode) {
        if (error is RateLimitedException) {
            handleRateLimitResponse(crashId, cacheExecMode, error)
        } else {
            IBGDiagnostics.reportNonFatalAndLog(
                error,
                "Reporting early crash got an error ${error?.message}",
                "IBG-CR"
            )
        }
    }


    override fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): Runnable? {
        // Any exception, including one thrown from get(), is reported and turned into null.
        return runCatching {
            if (crashSettings.isRateLimited)
                Runnable { handleRateLimit(id, cacheExecMode) }
            else
                syncCrash(id, jsonObject, cacheExecMode, successHandler).get()

        }.getOrReportError(null, "Error while syncing early crashes", true)
    }

}
