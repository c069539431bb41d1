/*
 * Builds the JSON sent with a crash or hang: a details object for the erroring thread, plus a list
 * of threads whose stack text is cut to the configured frame limits. Threads are walked with the
 * error and main threads first, so they take list slots before any other thread, and the thread
 * limit then caps the list. Terminated threads other than those two are only counted, and threads
 * that neither fit nor terminated are reported as dropped.
 */
package com.instabug.commons.threading

import android.os.Looper
import com.instabug.commons.di.CommonsLocator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a crash into its details (the error thread's metadata, the error and the dropped and
 * terminated thread counts) and the threads list, within the threading limits. The error thread
 * and the main thread are always listed.
 */
class CrashDetailsParser(
    threadParsingStrategy: ThreadParsingStrategy,
    errorParsingStrategy: ErrorParsingStrategy,
    private val errorThread: Thread,
    private val limitsProvider: ThreadingLimitsProvider = CommonsLocator.threadingLimitsProvider
) {
    val crashDetails: JSONObject
    val threadsDetails: JSONArray?

    init {
        val threads = threadParsingStrategy.threads
        val listed = JSONArray()
        var terminated = 0
        val mainThread = Looper.getMainLooper()?.thread
        // Example with a thread limit of 3 and threads [main, error, t1, t2 terminated, t3, t4]:
        // main, error and t1 are listed, t2 is counted as terminated, and t3 and t4 don't fit, so
        // droppedThreads is 6 - 1 - 3 = 2.
        val (kept, others) = threads.partition { it == errorThread || it == mainThread }
        for (thread in kept + others) {
            when {
                thread.state == Thread.State.TERMINATED && thread !in kept -> terminated++
                thread in kept || listed.length() < limitsProvider.provideThreadsLimit() -> {
                    // toFrames keeps frames up to the limit and counts the rest. For example, 60
                    // frames with a limit of 50 give 50 lines and droppedFrames 10, while fewer
                    // frames than the limit give 0.
                    val (frames, droppedFrames) = thread.stackTrace.toFrames(limitsProvider.provideFramesLimit())
                    val threadObject = thread.toMetaObject(mainThread)
                        .put("isCrashing", thread == errorThread)
                        .put("stackTrace", frames)
                        .put("droppedFrames", droppedFrames)
                    listed.put(JSONObject().put("thread", threadObject))
                }
            }
        }
        threadsDetails = listed
        crashDetails = JSONObject()
            .put("thread", errorThread.toMetaObject(mainThread))
            .put("error", errorParsingStrategy.toErrorObject(errorThread, limitsProvider.provideErrorThreadFramesLimit()))
            .put("droppedThreads", threads.size - terminated - listed.length())
            .put("terminatedThreads", terminated)
    }

    sealed interface ThreadParsingStrategy {
        val threads: List<Thread>

        /**
         * Every live thread plus the crashing one.
         */
        class Crashing(private val thread: Thread) : ThreadParsingStrategy {
            override val threads: List<Thread>
                get() = (Thread.getAllStackTraces().keys + thread).distinct()
        }
    }

    sealed interface ErrorParsingStrategy {
        fun toErrorObject(thread: Thread, framesLimit: Int): JSONObject

        class Crashing(private val throwable: Throwable) : ErrorParsingStrategy {
            override fun toErrorObject(thread: Thread, framesLimit: Int): JSONObject =
                errorObject(
                    throwable.javaClass.name,
                    throwable.message,
                    throwable.toString(),
                    throwable.stackTrace,
                    framesLimit
                )
        }

        /**
         * A thread that doesn't crash but is stuck, e.g. the main thread of an ANR or a fatal hang.
         */
        class Blocked(private val name: String, private val message: String) : ErrorParsingStrategy {
            override fun toErrorObject(thread: Thread, framesLimit: Int): JSONObject =
                errorObject(name, message, "$name: $message", thread.stackTrace, framesLimit)
        }
    }
}

private fun errorObject(
    name: String,
    message: String?,
    exception: String,
    frames: Array<StackTraceElement>,
    framesLimit: Int
) = JSONObject()
    .put("name", name)
    .put("message", message)
    .put("exception", exception)
    .put("stackTrace", exception + "\n" + frames.toFrames(framesLimit).first)
    .apply { frames.firstOrNull()?.let { put("location", "${it.className}.${it.methodName}:${it.lineNumber}") } }

private fun Thread.toMetaObject(mainThread: Thread?) = JSONObject()
    .put("threadName", name)
    .put("threadId", id)
    .put("threadPriority", priority)
    .put("threadState", state.name)
    .put("isMain", this == mainThread)
    .apply { threadGroup?.let { put("threadGroup", JSONObject().put("name", it.name)) } }

/**
 * The first [limit] frames as text, and how many were dropped.
 */
private fun Array<StackTraceElement>.toFrames(limit: Int): Pair<String, Int> =
    take(limit).joinToString("") { "\t at $it\n" } to (size - limit).coerceAtLeast(0)
