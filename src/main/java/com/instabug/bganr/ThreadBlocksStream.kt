/*
 * Splits a trace dump into thread blocks. Lines after the DALVIK THREADS header, and before the
 * end marker, are appended to one shared builder. Each blank line yields the text gathered so far
 * as one block.
 */
package com.instabug.bganr

import androidx.annotation.VisibleForTesting
import java.io.InputStream

@VisibleForTesting
class ThreadBlocksStream {

    private val threadBlockBuilder = StringBuilder()

    /**
     * The sequence is lazy and can be iterated only once, because the reader is consumed and
     * closed on the first pass.
     */
    operator fun invoke(traceStream: InputStream) = sequence {
        traceStream.bufferedReader().use { reader ->
            reader.lineSequence()
                .dropWhile { !Regex("DALVIK THREADS \\(\\d*\\):").matches(it) }
                .takeWhile { !Regex("----- end \\d* -----").matches(it) }
                .filterNot { Regex("DALVIK THREADS \\(\\d*\\):").matches(it) }
                .onEach { threadBlockBuilder.appendLine(it) }
                .forEach { finalizeBlockIfPossible(it) }
        }
    }.constrainOnce()

    // A blank line ends the current thread block, which is then emitted and reset.
    @Suppress("TestOnly")
    private suspend fun SequenceScope<String>.finalizeBlockIfPossible(line: String) {
        if (line.isNotBlank()) {
            return
        }

        yield(threadBlockBuilder.toString())
        threadBlockBuilder.clear()
    }
}
