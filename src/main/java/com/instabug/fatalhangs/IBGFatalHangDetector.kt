/*
 * Detects fatal hangs with a watchdog thread. The thread posts a tick to the main looper and
 * checks a volatile flag every 200 ms. The main thread clears the flag when it runs the tick. If
 * the flag is still set past the configured threshold, the callback receives one FatalHang built
 * from the main thread's stack and the other threads' details.
 */
package com.instabug.fatalhangs

import android.os.Handler
import android.os.Looper
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.commons.threading.CrashDetailsParser.ErrorParsingStrategy
import com.instabug.commons.threading.CrashDetailsParser.ThreadParsingStrategy
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.core.InstabugCore
// Aliased: inside a Thread subclass, State means Thread.State.
import com.instabug.library.model.State as ReportState

/**
 * Posts a tick to the main thread and polls whether it ran. A tick left pending longer than the
 * fatal-hang threshold is one hang, reported once; the next hang can only follow a tick that ran.
 * Runs until interrupted.
 */
internal class IBGFatalHangDetector(private val callback: (FatalHang) -> Unit) : Thread("IBG-FatalHangDetector") {

    /**
     * Bound to the main looper, so tick runs only once the main thread is free to process its
     * queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Shared by two threads: set here and cleared by tick on the main thread; volatile makes each
     * side see the other's write.
     */
    @Volatile
    private var tickPending = false

    private val tick = Runnable { tickPending = false }

    override fun run() {
        // System.nanoTime is monotonic and, unlike SystemClock, not faked under Robolectric.
        var tickPostedAt = 0L
        // Reset with each new tick, so one hang is reported once however long it lasts.
        var reported = false
        try {
            // An interrupt between sleeps ends the loop here; an interrupt during a sleep ends it
            // through the catch below.
            while (!isInterrupted) {
                if (!tickPending) {
                    tickPending = true
                    tickPostedAt = System.nanoTime()
                    reported = false
                    mainHandler.post(tick)
                } else if (!reported) {
                    // Read on every poll, so a changed sensitivity applies to the tick already
                    // pending.
                    val threshold = FatalHangsServiceLocator.getFatalHangsConfigurationProvider().fatalHangsSensitivity
                    // Example: with a threshold of 2000 ms, an elapsed time of 2000 ms fails the
                    // strict check, so the report comes on the first poll after that, at about
                    // 2200 ms.
                    if ((System.nanoTime() - tickPostedAt) / NANOS_PER_MILLI > threshold) {
                        reported = true
                        // If building the hang or running the callback throws, the error is
                        // reported and the loop keeps running.
                        runCatching { callback(createFatalHang(threshold)) }
                            .runOrReportError("Couldn't report fatal hang")
                    }
                }
                // Sets the polling rate, so a hang is noticed up to one interval after the
                // threshold.
                Thread.sleep(POLL_INTERVAL_MS)
            }
        } catch (e: InterruptedException) {
            // Interrupted while sleeping: stop.
        } finally {
            // Removes a tick still queued, so the main thread does not run it after the detector
            // stops.
            mainHandler.removeCallbacks(tick)
        }
    }

    private fun createFatalHang(threshold: Long): FatalHang {
        // The main thread is passed as the crashing thread, so its stack becomes mainThreadData,
        // and the threshold goes into the error message.
        val mainThread = Looper.getMainLooper().thread
        val parser = CrashDetailsParser(
            ThreadParsingStrategy.Crashing(mainThread),
            ErrorParsingStrategy.Blocked("FatalHang", "Fatal hang for at least $threshold ms."),
            mainThread
        )
        // threadsDetails falls back to an empty JSON array; state and session id are null when
        // there is no context or no running session.
        return FatalHang(
            mainThreadData = parser.crashDetails.toString(),
            threadsDetails = parser.threadsDetails?.toString() ?: "[]",
            state = FatalHangsServiceLocator.getContext()?.let { ReportState.getState(it) },
            sessionId = InstabugCore.getRunningSession()?.id
        )
    }

    private companion object {
        const val POLL_INTERVAL_MS = 200L
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
