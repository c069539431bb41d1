package com.instabug.crash.cache

import android.database.Cursor
import com.instabug.commons.di.CommonsLocator
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import java.util.regex.Pattern

/**
 * The builder and the stack trace flags are fields, so one instance builds one limited message at
 * a time.
 */
internal class CachedCrashMessageLimiter {

    private val messageBuilder = StringBuilder()

    private var stackTraceCount = 0

    /**
     * Set when a chunk ends inside the stack trace, so the next chunk counts frame ends from its
     * first character.
     */
    private var processingStackTrace = false
    /**
     * Once set, no further chunks are read.
     */
    private var stackTraceFinalized = false
    /**
     * Returns the crash message stored for the given crash.
     * Messages of up to 150000 characters are returned as they are; longer ones are rebuilt
     * from chunks of the stored message to avoid loading the whole message into memory.
     *
     * The rebuilt message keeps everything before the StackTrace, strips the StackTrace down
     * to the first `n` stack frames and ends with the dropped and terminated thread counts.
     *
     * @param id the unique ID identifying a given crash
     * @param database the SQL db instance
     */
    @Throws(Exception::class)
    fun getCrashMessage(id: String, database: SQLiteDatabaseWrapper): String {
        val length = getMessageLength(id, database)
        // Messages of up to 150000 characters are read in a single query.
        if (length <= 150000L) return getFullMessage(id, database)
        return getLimitedMessage(id, database, length)
    }

    private fun getMessageLength(crashId: String, db: SQLiteDatabaseWrapper): Long {
        return db.queryCrashesById(
            crashId,
            arrayOf("length(crash_message) as message_length")
        )?.use {
            // Throws IllegalArgumentException when no row matches the crash id.
            require(it.moveToFirst())
            it.getLong(it.getColumnIndexOrThrow("message_length"))
        } ?: error("Cursor is null while retrieving message length")
    }

    private fun getFullMessage(crashId: String, db: SQLiteDatabaseWrapper): String {
        return db.queryCrashesById(
            crashId,
            arrayOf("crash_message")
        )?.use {
            require(it.moveToFirst())
            it.getString(it.getColumnIndexOrThrow("crash_message"))
        } ?: error("Something went wrong while retrieving crash $crashId message.")
    }

    /**
     * Get a truncated form of the crash message.
     *
     * We build a new string of the crash message while grabbing segments of the original crash message, while
     * modifying portions that need to change
     *
     * We preserve as much of the message as possible but strip down the StackTrace to the first `n` stack frames
     * (defined by the threading limits provider), then append the dropped and terminated thread counts
     * found at the end of the message.
     *
     * @param crashId the crash being processed
     * @param db the SQL db instance
     */
    private fun getLimitedMessage(crashId: String, db: SQLiteDatabaseWrapper, messageLength: Long): String {
        processMessageForwardToStackTraceEnd(crashId, db, messageLength)
        processMessageBackwardForDropCounts(crashId, db, messageLength)

        val message = messageBuilder.toString()
        messageBuilder.clear()
        stackTraceCount = 0
        processingStackTrace = false
        stackTraceFinalized = false

        return message
    }

    private fun processMessageForwardToStackTraceEnd(
        crashId: String,
        db: SQLiteDatabaseWrapper,
        messageLength: Long,
    ) {
        var offsetStart: Long = 0
        // Reads 50000-character chunks until the stack trace ends or the message runs out. For a
        // length of 120000, the chunks start at 1, 50001 and 100001 with sizes 50000, 50000 and
        // 20000.
        while (!stackTraceFinalized && offsetStart < messageLength) {
            val maxChunkSize: Long = minOf(
                messageLength - offsetStart,
                50000L
            )

            // SQLite substr positions start at 1, so the start is offsetStart + 1.
            val patch = retrievePartialMessage(
                db,
                crashId,
                offsetStart + 1,
                offsetStart + maxChunkSize
            )
            offsetStart += maxChunkSize

            appendStackTrace(patch)
        }

        // Closes the stackTrace string value and its enclosing object before the thread counts are
        // appended.
        messageBuilder.append("\"},")
    }

    @Suppress("NestedBlockDepth")
    private fun appendStackTrace(patchString: String) {
        // index right after the opening quote of the stackTrace value
        val stackTraceOffset =
            patchString.indexOf(
                "\"stackTrace\":\"",
                0,
                false
            ) + 14

        // Characters before this index are copied unchanged, so everything ahead of the stack
        // trace value is kept.
        val startWriteFrom = if (processingStackTrace) 0 else stackTraceOffset
        for (index: Int in patchString.indices) {
            val char = patchString[index]

            // A frame ends at a literal backslash-t sequence or at a quote.
            val isStackFrameEnd =
                (char == '\\' && patchString.getOrNull(index + 1) == 't') || char == '"'

            if ((index >= startWriteFrom) && isStackFrameEnd) {
                // reached a new stack frame
                stackTraceCount += 1

                // A quote, or going past the frame limit, stops the copy without appending the
                // terminating character. With a limit of 3, copying stops at the fourth separator.
                if (char == '"' || stackTraceCount > CommonsLocator.threadingLimitsProvider.provideErrorThreadFramesLimit()) {
                    stackTraceFinalized = true
                    processingStackTrace = false
                    break
                }

                processingStackTrace = true
            }

            messageBuilder.append(char)
        }
    }

    private fun processMessageBackwardForDropCounts(
        crashId: String, db: SQLiteDatabaseWrapper, messageLength: Long,
    ) {
        try {
            // take the last 10000 characters, where the thread counts are expected
            val patch = retrievePartialMessage(
                db,
                crashId,
                messageLength - 10000L,
                messageLength
            )

            appendDropCounts(patch)
        } catch (t: Throwable) {
            // If the tail cannot be read or the counts are missing, the object is still closed
            // with a brace.
            messageBuilder.append("}")
        }
    }

    private fun appendDropCounts(patchString: String) {
        // Matches pairs such as "droppedThreads":4,"terminatedThreads":2, which are appended as-is
        // and followed by a closing brace.
        val regex = Pattern.compile(
            """("droppedThreads":\d+),("terminatedThreads":\d+)""",
            0
        )
        val matcher = regex.matcher(patchString)

        // The result of find is not checked. Without a match, group throws and the caller's catch
        // closes the object instead.
        matcher.find()

        matcher.group(1)?.let { messageBuilder.append("$it,") }
        matcher.group(2)?.let { messageBuilder.append("$it}") }
    }

    private fun retrievePartialMessage(
        db: SQLiteDatabaseWrapper,
        crashId: String,
        start: Long,
        end: Long,
    ): String {
        return db.queryCrashesById(
            crashId,
            arrayOf("substr(crash_message, %d, %d) as partial_message".format(start, end - start + 1))
        )?.use {
            require(it.moveToFirst())
            it.getString(it.getColumnIndexOrThrow("partial_message"))
        } ?: error(
            "Something went wrong retrieving partial message " +
                "for crash $crashId"
        )
    }

    /**
     * Selects from crashes_table by crash_id, passing the id as a bound argument.
     */
    private fun SQLiteDatabaseWrapper.queryCrashesById(
        crashId: String,
        columns: Array<String>,
    ): Cursor? = query(
        "crashes_table",
        columns,
        "crash_id = ?",
        arrayOf(crashId),
        null,
        null,
        null
    )
}
