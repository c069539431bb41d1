/*
 * Uploads every cached early crash on the given executor, one id at a time, with all cache reads
 * in ordered caching mode. For each id it loads the crash JSON and asks the uploader for a
 * follow-up task, then runs that task at once. When an upload succeeds, the JSON and response are
 * mapped to metadata, and only a non-null result reaches the crash-sent callback. Each crash has
 * its own runCatching, so one failing id does not stop the rest.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.OnCrashSentCallback
import com.instabug.crash.models.CrashMetadata
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject
import java.util.concurrent.Executor

internal class NormalEarlyCrashUploaderJob(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val uploader: SingleEarlyCrashUploader<Runnable>,
    private val executor: Executor,
    private val metadataMapper: Mapper<Pair<JSONObject, RequestResponse?>,CrashMetadata?>,
    private val crashMetadataCallback: OnCrashSentCallback
) : IEarlyCrashUploaderJob {

    private fun syncCrashWithId(id: String) {
        runCatching {
            // A missing crash only logs an error. A null task from the uploader means nothing runs
            // for that id.
            cacheHandler.get(id, ExecutionMode.orderedCaching)?.also { crash ->
                uploader(id, crash, ExecutionMode.orderedCaching){ notifyCrashUploaded(crash, it) }?.run()
            } ?: logError("Something went wrong retrieving crash with id $id")
        }.runOrReportError("Something went wrong retrieving crash with id $id", true)
    }

    private fun notifyCrashUploaded(jsonObject: JSONObject, response: RequestResponse?){
        metadataMapper.map(jsonObject to response)?.let { crashMetadataCallback.onCrashSent(it) }
    }

    override fun invoke() {
        executor.execute {
            runCatching {
                cacheHandler.getIds(ExecutionMode.orderedCaching).forEach { syncCrashWithId(it) }
            }.runOrReportError("Something went wrong while retrieving crashes", true)
        }
    }
}
