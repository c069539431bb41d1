/*
 * Turns an ANR trace stream into a JSON object and array: the stream is split into thread blocks,
 * blank blocks are dropped, and each remaining block becomes a ThreadObject fed to a
 * ThreadsAggregator, whose finish result is returned.
 */
package com.instabug.bganr

import com.instabug.commons.di.CommonsLocator

import java.io.InputStream

import org.json.JSONArray
import org.json.JSONObject

class BackgroundAnrTraceFileParser {

    /**
     * Java callers may omit both limits, which then come from the commons threading limits
     * provider.
     */
    @JvmOverloads
    operator fun invoke(
        traceStream: InputStream,
        message: String,
        exception: String,
        threadLimit: Int = CommonsLocator.threadingLimitsProvider.provideThreadsLimit(),
        framesLimit: Int = CommonsLocator.threadingLimitsProvider.provideFramesLimit(),
    ): Pair<JSONObject, JSONArray> {
        val aggregator = ThreadsAggregator(
            threadsLimit = threadLimit,
            framesLimitPerThread = framesLimit,
            message = message,
            exception = exception,
        )

        ThreadBlocksStream()(traceStream)
            .filterNot(String::isBlank)
            .map(::ThreadObject)
            .forEach(aggregator::processNewThread)

        return aggregator.finish()
    }
}
