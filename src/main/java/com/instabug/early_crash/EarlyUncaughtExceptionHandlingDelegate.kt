/*
 * Turns an uncaught crash into an early crash record and maps it to JSON. It always caches the
 * record and also uploads it when immediate sync is configured. The upload is started before the
 * save. Its future is then awaited for at most uploadTimeOutSeconds, 3 by default, before the
 * runnable it returns is run. Factory builds the delegate from the early crashes service locator.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.IUncaughtExceptionHandlingDelegate
import com.instabug.commons.logging.logError
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.configurations.IEarlyCrashesConfigProvider
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.early_crash.model.EarlyCrash
import com.instabug.early_crash.network.SingleEarlyCrashUploader
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class EarlyUncaughtExceptionHandlingDelegate(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val mapper: Mapper<EarlyCrash, JSONObject>,
    private val configurationProvider: IEarlyCrashesConfigProvider,
    private val uploader: SingleEarlyCrashUploader<Future<Runnable>>,
    private val uploadTimeOutSeconds: Long = 3
) : IUncaughtExceptionHandlingDelegate {

    private fun uploadCrashIfPossible(id: Long, crashJson: JSONObject) =
        if (configurationProvider.immediateSyncEnabled) {
            uploader(
                id.toString(),
                crashJson,
                ExecutionMode.immediate,
                null
            )
        } else {
            null
        }

    override fun invoke(parser: CrashDetailsParser, ctx: Context?) {
        // The id is the current time in milliseconds. It also serves as the cache key and, as a
        // string, as the upload id.
        val crash = EarlyCrash(
            id = TimeUtils.currentTimeMillis(),
            message = parser.crashDetails.toString(),
            threadsDetails = parser.threadsDetails?.toString(),
            state = State.Builder(ctx).buildEarlyState()
        )

        val crashJson = mapper.map(crash)
        // A string snapshot is taken before the upload starts. The cache gets a new JSONObject
        // parsed from that snapshot, so the cached copy is separate from the object handed to the
        // uploader.
        val crashJsonSnapshot = crashJson.toString()
        val uploadFuture = uploadCrashIfPossible(crash.id, crashJson)

        cacheHandler.save(crash.id, JSONObject(crashJsonSnapshot))

        try {
            // This is skipped when the future is null (immediate sync off) or its result is null.
            // A timeout is not an ExecutionException, so it falls to the Throwable branch below
            // and is only logged.
            uploadFuture?.get(uploadTimeOutSeconds, TimeUnit.SECONDS)?.run()
        } catch (e: ExecutionException) {
            IBGDiagnostics.reportNonFatalAndLog(
                e,
                "Failed to sync most recent early crash",
                "IBG-CR"
            )
        } catch (e: Throwable) {
            logError("Failed to sync most recent early crash", e)
        }
    }

    class Factory {
        fun buildWithDefaults(): EarlyUncaughtExceptionHandlingDelegate =
            with(EarlyCrashesServiceLocator) {
                EarlyUncaughtExceptionHandlingDelegate(
                    cacheHandler = cacheHandler,
                    mapper = earlyCrashToJsonMapper,
                    configurationProvider = configurationsProvider,
                    uploader = asynchronousSingleCrashUploader
                )
            }
    }
}
