/*
 * At app startup, uploads only the most recently cached early crash, blocking the caller for at
 * most timeoutSeconds. The cache read, the synchronous upload and running the Runnable the
 * uploader returns all happen on the executor. Failures thrown inside that task are reported as
 * non-fatal diagnostics. A timeout, an interruption or a rejected submit is only logged.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

internal class AppStartupEarlyCrashUploaderJob(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val uploader: SingleEarlyCrashUploader<Runnable>,
    private val executor: ExecutorService,
    private val timeoutSeconds: Long
): IEarlyCrashUploaderJob {
    override operator fun invoke() {
        // After a timeout the submitted task is not cancelled and may still finish later.
        runCatching {
            executor.submit {
                // With an empty cache nothing is sent. Otherwise first is the id and second is the
                // JSON body, sent in immediate mode with no success handler, and ?.run() runs the
                // returned Runnable within the same task.
                cacheHandler.getMostRecent()?.let {
                    uploader(
                        it.first,
                        it.second,
                        ExecutionMode.immediate,
                        null
                    )
                }?.run()
            }.get(timeoutSeconds, TimeUnit.SECONDS)
        }.onFailure { e ->
            when (e) {
                is ExecutionException -> IBGDiagnostics.reportNonFatalAndLog(
                    e,
                    "Failed to sync most recent early crash",
                    "IBG-CR"
                )

                else -> logError(
                    "Failed to sync most recent early crash",
                    e
                )
            }
        }
    }
}
