/*
 * Runs a synchronous single-crash upload on the given executor, so the caller gets a Future
 * instead of blocking. The Future's value is the Runnable the wrapped uploader returns. That
 * Runnable is only handed back here and is never run.
 */
package com.instabug.early_crash.network

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal class ASynchronousSingleEarlyCrashUploader(
    private val synchronousUploader: SingleEarlyCrashUploader<Runnable>,
    private val executor: ExecutorService
) : SingleEarlyCrashUploader<Future<Runnable>> {

    /**
     * An exception from the wrapped uploader surfaces as an ExecutionException from Future.get. A
     * shut-down executor makes submit throw RejectedExecutionException.
     */
    override operator fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): Future<Runnable> = executor.submit(
        Callable {
            synchronousUploader(
                id,
                jsonObject,
                cacheExecMode,
                successHandler
            )
        }
    )
}
