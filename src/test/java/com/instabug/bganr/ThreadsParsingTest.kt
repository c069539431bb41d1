/*
 * Tests BackgroundAnrTraceFileParser on a made-up thread dump. block() writes one thread stanza
 * whose tid is the length of its name, followed by numbered frames. The trace places six stanzas
 * between the "DALVIK THREADS" line and the end marker, with extra stanzas before and after them.
 * The test reads from the result which threads and frames were kept, dropped or counted.
 */
package com.instabug.bganr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadsParsingTest {
    private fun block(name: String, state: String, frames: Int) = "\"$name\" prio=5 tid=${name.length} $state\n" +
        "  | group=\"system\"\n" + (0 until frames).joinToString("") { "  at com.app.C.m$it(C.java:$it)\n" } + "\n"

    @Test
    fun threadAndFrameLimitsKeepMainAndCountTerminatedAndDropped() {
        val trace = "----- pid 7 -----\n\"before\" prio=5 tid=1 Runnable\n\nDALVIK THREADS (6):\n" +
            block("t1", "Runnable", 1) + block("t2", "Waiting", 1) + block("dead", "Terminated", 1) +
            block("t3", "Waiting", 1) + block("main", "Blocked", 4) + block("main", "Waiting", 1) +
            "----- end 7 -----\n" + block("after", "Runnable", 1)

        // With 3 threads and 2 frames as limits: t1, t2 and main are kept, "dead" is counted as
        // terminated, and t3 and the second main are dropped (2). Main keeps 2 of its 4 frames,
        // and "before" and "after" are never read.
        val (details, threads) = BackgroundAnrTraceFileParser()(trace.byteInputStream(), "msg", "ANRError", 3, 2)

        val written = (0 until threads.length()).map { threads.getJSONObject(it).getJSONObject("thread") }
        assertEquals(listOf("t1", "t2", "main"), written.map { it.getString("threadName") })
        assertEquals(listOf(false, false, true), written.map { it.getBoolean("isMain") })
        // main is checked as the last kept thread, which shows it is kept after t3 was dropped.
        val main = written.last()
        assertEquals(2, main.getInt("droppedFrames"))
        assertEquals("\t at com.app.C.m0(C.java:0)\n\t at com.app.C.m1(C.java:1)\n", main.getString("stackTrace"))

        assertEquals(2, details.getInt("droppedThreads"))
        assertEquals(1, details.getInt("terminatedThreads"))
        val thread = details.getJSONObject("thread")
        // threadId 4 is the length of "main", and the group comes from the "| group=" line.
        assertEquals("""{"threadName":"main","threadId":4,"threadPriority":5,"threadState":"Blocked","threadGroup":{"name":"system"}}""", thread.toString())
        val error = details.getJSONObject("error")
        assertEquals("msg", error.getString("name"))
        // The error location is taken from the first frame of the blocked main thread.
        assertEquals("C.java:0", error.getString("location"))
        assertEquals(5, error.getString("stackTrace").lines().count { it.isNotEmpty() })
    }
}
