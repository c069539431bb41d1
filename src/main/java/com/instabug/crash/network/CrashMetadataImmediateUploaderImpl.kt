/*
 * Uploads a crash's metadata on a background executor and settles its local record from the
 * outcome. invoke submits upload, which sends no request when crash settings report a rate limit;
 * otherwise it calls reportCrash with a deferred callback that routes to onUploadSucceeds or
 * onUploadFails. On success the crash object gets the returned token and the
 * LOGS_READY_TO_BE_UPLOADED state, the timing settings are updated and the crash-metadata callback
 * is notified. The database row is then deleted for a token with the rate-limited prefix and
 * updated otherwise. A rate-limit failure stores the limit period and deletes the crash.
 */
package com.instabug.crash.network

import android.content.ContentValues
import android.content.Context
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash
import com.instabug.crash.settings.CrashSettings
import com.instabug.crash.utils.deleteCrash
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.request.DeferredCallBack
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class CrashMetadataImmediateUploaderImpl(
    private val executorService: ExecutorService,
    private val context: Context,
    private val crashService: CrashesService,
    private val crashSettings: CrashSettings,
) : CrashMetadataImmediateUploader {
    /**
     * The caller gets a Future whose Runnable is produced on the executor.
     */
    override fun invoke(crash: Crash): Future<Runnable> = executorService.submit(Callable { upload(crash) })

    /**
     * uploads metadata for a crash
     */
    private fun upload(crash: Crash): Runnable {
        // When already rate limited, the deletion and log wait inside the returned Runnable and
        // happen only once the caller runs it.
        return when (crashSettings.isRateLimited) {
            true -> Runnable { handleRateLimit(crash) }
            else -> {
                // This start time is reset to 0 only on success; a failure leaves the value set
                // here.
                crashSettings.lastRequestStartedAt = TimeUtils.currentTimeMillis()

                InstabugSDKLogger.d(
                    "IBG-CR",
                    "Uploading crash: ${crash.id} is handled: ${crash.isHandled}",
                )

                val deferredCallback =
                    object : DeferredCallBack<String?, Throwable>() {
                        override fun deferredOnSucceeded(response: String?) {
                            onUploadSucceeds(crash, response)
                        }

                        override fun deferredOnFailed(error: Throwable) {
                            onUploadFails(crash, error)
                        }
                    }
                // upload the crash metadata, and get the temporaryServerToken for the uploaded crash
                crashService.reportCrash(
                    crash,
                    deferredCallback,
                    false,
                )
                // These run after reportCrash returns, and the value from get() is the Runnable
                // delivered through the Future.
                deferredCallback.completeIfNotCompleted()
                deferredCallback.get()
            }
        }
    }

    /**
     * Called when the crash metadata is uploaded successfully
     */
    fun onUploadSucceeds(
        crash: Crash,
        temporaryServerToken: String?,
    ) {
        // A null token leaves the crash and its database row unchanged apart from the log.
        temporaryServerToken?.let {
            when (it.hasRateLimitedPrefix()) {
                // rate-limited token: the crash is deleted from the database
                true -> {
                    onImmediateCrashSent(crash, it)
                    context.deleteCrash(crash)
                }

                // token without the rate-limited prefix: the changes are cached
                else -> {
                    onImmediateCrashSent(crash, it)
                    // cacheChanges has to follow onImmediateCrashSent, because it reads the token
                    // that update() stored on the crash; with a null token nothing would be
                    // written.
                    cacheChanges(crash)
                }
            }
        } ?: run {
            InstabugSDKLogger.v(
                "IBG-CR",
                "Crash uploading response was null, aborting...",
            )
        }
    }

    /**
     * Handles the rate limit case
     */
    private fun handleRateLimit(crash: Crash) {
        // the rate-limited crash is deleted right away
        context.deleteCrash(crash)

        val errorMsg =
            String.format(
                "You've reached the maximum number of requests in %s. You can read more about our rate limiting policy at this link: https://docs.vendor.example/docs/rate-limits",
                "Crashes",
            )
        InstabugSDKLogger.d("IBG-CR", errorMsg)
    }

    /**
     * Called when the crash metadata upload fails
     */
    fun onUploadFails(
        crash: Crash,
        error: Throwable,
    ) {
        // Only a RateLimitedException removes the crash. Any other error is just logged and the
        // row stays in the database.
        if (error is RateLimitedException) {
            // save the crash rate limit threshold time
            crashSettings.setLimitedUntil(error.period)
            handleRateLimit(crash)
        } else {
            InstabugSDKLogger.d("IBG-CR", "Something went wrong while uploading crash")
        }
    }

    /**
     * Updates the crash in the database with the new temporaryServerToken and crash state
     */
    private fun cacheChanges(crash: Crash) {
        // If the crash holds no token, the database update is skipped.
        crash.temporaryServerToken?.let {
            CrashReportsDbHelper.update(crash.id, createUpdateContentValues(it))
        }
    }

    private fun createUpdateContentValues(token: String): ContentValues =
        ContentValues().apply {
            put("temporary_server_token", token)
            // update the crash state to LOGS_READY_TO_BE_UPLOADED
            put("crash_state", Crash.CrashState.LOGS_READY_TO_BE_UPLOADED.name)
        }

    private fun notifyCrashMetadataCallback(crash: Crash) {
        CommonsLocator.getCrashMetadataCallback().onCrashSent(CommonsLocator.crashMetadataMapper.toMetadata(crash))
    }

    /**
     * Update crash with temporaryServerToken and the new crash state
     */
    private fun update(
        crash: Crash,
        token: String,
    ) {
        crash.temporaryServerToken = token
        crash.setCrashState(Crash.CrashState.LOGS_READY_TO_BE_UPLOADED)
    }

    private fun onImmediateCrashSent(
        crash: Crash,
        token: String,
    ) {
        crashSettings.lastRequestStartedAt = 0L // Reset the value
        crashSettings.lastCrashTime = TimeUtils.currentTimeMillis()
        InstabugSDKLogger.d("IBG-CR", "crash uploaded successfully")
        update(crash, token)
        // This is notified after update, so the crash handed to the mapper already carries the new
        // token and state.
        notifyCrashMetadataCallback(crash)
    }
}
