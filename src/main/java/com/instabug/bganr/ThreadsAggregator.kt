package com.instabug.bganr

import org.json.JSONArray
import org.json.JSONObject

/**
 * Processes a list of threads (represented by ThreadObject)
 * and prepare the following:
 *
 * - a JSONArray containing filtered and formatted threads of the dump
 * - a JSONObject representing the details record for the entire ANR
 *
 * @param framesLimitPerThread a limit to trim the frames
 * @param message exception message, used as the error name
 * @param exception refers to the Java exception name if available (exa: java.io.IO...)
 */
internal class ThreadsAggregator(
    private val threadsLimit: Int,
    private val framesLimitPerThread: Int,
    private val message: String,
    private val exception: String
) {

    private val threadsArray = JSONArray()
    private var detailsObject = JSONObject()
    private var isMainProcessed = false
    private var totalThreadsCount = 0
    private var terminatedThreadsCount = 0

    private val isThreadsLimitExceeded: Boolean
        get() {
            // One slot stays reserved for the main thread until it is written. Example: with a
            // limit of 5, other threads stop at 4 entries and main can still make 5.
            val limit = if (isMainProcessed) threadsLimit else threadsLimit - 1
            return threadsArray.length() >= limit
        }

    fun processNewThread(threadObject: ThreadObject) {
        totalThreadsCount++

        val isMainNew = threadObject.isMain() && !isMainProcessed
        val notMainOrAlreadyProcessed = !isMainNew

        when {
            // a terminated thread that isn't the unprocessed main thread is counted and not written
            threadObject.isTerminated() && notMainOrAlreadyProcessed -> {
                terminatedThreadsCount++
            }
            notMainOrAlreadyProcessed && isThreadsLimitExceeded -> {
                // if the threads limit is exceeded, don't allow writing and drop the current thread
            }
            else -> {
                // if the threads limit isn't exceeded, or it is exceeded, but the thread is the main thread,
                // then continue writing
                threadsArray.put(
                    threadObject.getAsArrayElement(
                        isTrueMain = !isMainProcessed,
                        framesLimit = framesLimitPerThread
                    )
                )
                // if current thread is the main and is not processed yet, build the details object from it
                if (isMainNew) {
                    // If no main thread ever arrives, the details hold only the counts added in
                    // finish().
                    detailsObject = threadObject.getAsDetailsObject(
                        message = message,
                        exception = exception
                    )
                    isMainProcessed = true
                }
            }
        }
    }

    fun finish(): Pair<JSONObject, JSONArray> {
        detailsObject.apply {
            // Example: 10 threads in total, 2 terminated and 5 written leaves 3 dropped.
            val droppedThreads = totalThreadsCount - terminatedThreadsCount - threadsArray.length()
            put("droppedThreads", droppedThreads)
            put("terminatedThreads", terminatedThreadsCount)
        }

        return detailsObject to threadsArray

    }

}
