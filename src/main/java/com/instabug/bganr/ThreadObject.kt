package com.instabug.bganr

import androidx.annotation.VisibleForTesting
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * An object representing a thread block in a Thread Dump log
 * Simply, it extracts the necessary data/metadata of the thread upon invoking
 * several APIs to eventually generate its respective JSONObject
 *
 * @property threadBlock thread block string (exa: "main" tid=... ...)
 */
@VisibleForTesting
class ThreadObject(private val threadBlock: String) {

    /**
     * matcher object for matching attributes in a thread block header line
     * for example: it matches [] groups in the following:
     * "[main]" daemon prio=[5] tid=[8] [Runnable]
     */
    private val attrsMatcher by lazy {
        // Every field after the quoted name is optional, so a missing prio, tid or state leaves
        // its group null. Example: "main" prio=5 tid=1 Runnable gives name main, priority 5, id 1,
        // state Runnable.
        val pattern =
            Pattern.compile("^\"(.*)\"(?: daemon)*(?: prio=(\\d+))*(?: tid=(\\d+))*(?: ([a-zA-Z]+))*(?: .*)*")
        val matcher = pattern.matcher(threadBlock)
        // The find() result is ignored; if the header does not match, group() throws
        // IllegalStateException, which is why every reader wraps it in runCatching.
        matcher.find()
        return@lazy matcher
    }

    /**
     * Extracts a generic object including attributes that are
     * shared by two different presentations of a thread object (Threads Array list, and Details object)
     * it basically calls APIs and put different keys associate to their values if matched/found
     *
     * @return a JSONObject containing thread metadata (threadName, threadPriority,
     * ThreadId, threadState, and threadGroup)
     */
    private fun getThreadMetaObject() = JSONObject().apply {
        // A failed header match is swallowed here, so the object may lack any or all of these
        // keys. Keys already put stay.
        attrsMatcher.runCatching {
            group(1)?.run { put("threadName", this) }
            // A tid too large for a Long parses to null and the key is left out.
            group(3)?.toLongOrNull()?.run { put("threadId", this) }
            group(2)?.toIntOrNull()?.run { put("threadPriority", this) }
            group(4)?.run { put("threadState", this) }
        }

        // 'group' group pattern matcher
        val groupPattern = Pattern.compile("group=\"(.*)\"")
        val groupMatcher = groupPattern.matcher(threadBlock)
        // find() scans the whole block, so the first group="..." on any line is used.
        groupMatcher.find()

        // retrieve 'group' group, ex: group="system"
        groupMatcher.runCatching {
            group(1)?.run {
                put("threadGroup", JSONObject().put("name", this))
            }
        }

    }

    /**
     * Extracts and simplify the thread's stackTrace elements
     * and generate a simplified String containing the frames of the thread only
     * and the number of frames that overflowed from a given limit
     *
     * @param framesLimit frames limit, default is [Int.MAX_VALUE]
     * @param exception exception name
     * @return a pair of the stack trace string and overflowed frames count
     */
    private fun getStackTraceAndDroppedCount(
        framesLimit: Int = Int.MAX_VALUE,
        exception: String? = null
    ): Pair<String, Int> {
        var framesCount = 0
        val sb = StringBuilder()

        // put exception name at the top of message
        exception?.run { sb.append(this).append('\n') }
        // onEach runs before the filter, so every frame is counted even after the limit stops
        // appending. Example: 10 frames with a limit of 3 keep 3 frames and report 7 dropped.
        framesAndLocationSequence
            .onEach { framesCount++ }
            .filter { framesCount <= framesLimit }
            .forEach { sb.append(it.first) }

        // With the default limit of Int.MAX_VALUE this is never positive, so the result is 0.
        val droppedFrames = (framesCount - framesLimit).takeIf { it > 0 } ?: 0

        return sb.toString() to droppedFrames
    }

    /**
     * Extracts the first error location available (first stack frame)
     * if the location has no line number, ":-2" is appended for native methods and ":-1" otherwise
     *
     * @return simplified error location, exa: "ClsName.methodName:LineNum", `null`
     * if no frame is available
     */
    private fun getErrorLocation(): String? =
        framesAndLocationSequence
            .firstOrNull()?.second
            ?.run {
                // The location is the text inside the frame's parentheses. "B.java:10" is kept,
                // "Native Method" becomes "Native Method:-2", and "Unknown Source" becomes
                // "Unknown Source:-1".
                takeIf { Regex("(.*):(.*)").matches(this) } // keep clsName:num, otherwise append :-2 or :-1
                    ?: this + ':' + if (this.equals("Native Method", true)) -2 else -1
            }

    /**
     * A virtual field contains a sequential collection of stack frames constructed by processing the thread
     * string representation
     *
     * The reason this has been introduced is to avoid code duplication since several methods iterate
     * over the stack frames (for example, getErrorLocation() uses it to fetch the first frame)
     *
     * So far, getStackTraceAndDroppedCount, getErrorLocation
     *
     * @return a pair of two strings containing frame and location respectively
     */
    private val framesAndLocationSequence
        get() = sequence<Pair<String, String>> {
            // Only lines with two spaces before "at" are frames. Group 2 is the content of the
            // last parentheses. Example: "  at a.B.c(B.java:10)" gives the frame
            // "a.B.c(B.java:10)" and the location "B.java:10".
            val pattern = Pattern.compile(" {2}at (.*\\((.*)\\))")
            val matcher = pattern.matcher(threadBlock)

            // An exception while matching ends the sequence, keeping the frames already yielded.
            kotlin.runCatching {
                while (matcher.find()) {
                    val threadElement = matcher.group(1)
                    val frame = "\t at %s\n".format(threadElement)
                    val location = matcher.group(2)

                    yield(frame to location)
                }
            }
        }

    /**
     * checks if a thread is the main thread
     * (threadName equals "main" ignoreCase)
     */
    fun isMain(): Boolean = attrsMatcher.runCatching {
        // Returns false when the header did not match.
        group(1)?.equals("main", true) ?: false
    }.getOrDefault(false)

    /**
     * checks if a thread is in Terminated state
     * (threadState equals "TERMINATED" ignoreCase)
     */
    fun isTerminated(): Boolean = attrsMatcher.runCatching {
        group(4)?.equals(Thread.State.TERMINATED.name, true) ?: false
    }.getOrDefault(false)

    /**
     * generates a JSONObject representing the thread as a threads-list array element
     * and including all thread metadata, a simplified stack trace, and a boolean
     * indicating if it's the main thread
     *
     * @param framesLimit the limit to frames shown
     * @param isTrueMain indicates that the original main thread hasn't been processed yet
     * @return a JSONObject containing the thread full metadata
     */
    fun getAsArrayElement(isTrueMain: Boolean, framesLimit: Int) = JSONObject().apply {
        //JSONObject of metadata of current thread
        val threadObject = getThreadMetaObject()

        val (stackTrace, droppedFrames) = getStackTraceAndDroppedCount(framesLimit = framesLimit)

        // Only the first main thread gets isMain true. Later threads named main are reported as
        // not main.
        val mainCase = isMain() && isTrueMain

        threadObject.apply {
            put("isMain", mainCase)
            put("isCrashing", false)
            put("stackTrace", stackTrace)
            put("droppedFrames", droppedFrames)
        }

        put("thread", threadObject)
    }

    /**
     * generates a JSONObject representing the thread as exception details object
     * and including all thread metadata, *full (non-simplified) stack trace*,
     * exception message, name, and error location (for example: "clsName.mtdName:lineNumber"
     * or "clsName.mtdName:-2" for native code delimiter)
     *
     * @param message assign exception message
     * @param exception assign exception name
     * @return a JSONObject representing exception details (stack trace, name, message, thread metadata)
     */
    fun getAsDetailsObject(message: String, exception: String) = JSONObject().apply {
        put("thread", getThreadMetaObject())

        val errorObject = JSONObject()
        // The message is stored under "name" and the exception under "exception".
        errorObject.put("name", message) // message as name
        errorObject.put("exception", exception)

        // fetch full stack without special modifications
        val (exceptionStackTrace) = getStackTraceAndDroppedCount(exception = exception)
        errorObject.put("stackTrace", exceptionStackTrace)
        // The location key is omitted when the block has no frames.
        getErrorLocation()?.let { errorObject.put("location", it) }

        put("error", errorObject)
    }
}
