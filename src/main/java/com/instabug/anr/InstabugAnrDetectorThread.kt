/*
 * Runs as its own thread. It posts a tick to the main looper and sleeps interval ms at a time, and
 * a volatile flag shared with the main thread tells whether the tick ran. Unrun time adds up to
 * threshold, then the OS is asked before the factory builds an ANR for the listener.
 */
package com.instabug.anr

import android.os.Handler
import android.os.Looper
import com.instabug.anr.model.Anr
import com.instabug.library.Instabug

/**
 * Watches the main thread: a tick posted to it that stays unrun past [threshold] while the OS says
 * the process is not responding is an ANR, reported once until the main thread runs again.
 */
internal class InstabugAnrDetectorThread(
    private val listener: AnrListener,
    private val factory: Anr.Factory,
    private val processStateHelper: ProcessStateHelper,
    private val threshold: Long = 5000L,
    private val interval: Long = 500L
) : Thread("ibg-anr-detector") {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written on the main thread by the posted tick and read here, hence volatile; starting true
     * makes the first pass post a tick.
     */
    @Volatile
    private var tickRan = true

    override fun run() {
        var blockedFor = 0L
        var reported = false
        try {
            while (!isInterrupted) {
                if (tickRan) {
                    blockedFor = 0L
                    reported = false
                    tickRan = false
                    mainHandler.post { tickRan = true }
                }
                sleep(interval)
                // With the defaults, ten unrun checks of 500 ms reach 5000 ms; if the OS does not
                // yet list the process, the check repeats every interval.
                if (!tickRan) blockedFor += interval
                if (!reported && blockedFor >= threshold) {
                    val ctx = Instabug.getApplicationContext() ?: continue
                    if (processStateHelper.isProcessNotResponding(ctx)) {
                        // Set before building, so even a null ANR is not retried until the main
                        // thread runs a tick and the flags reset.
                        reported = true
                        factory.createAnr(ctx, threshold)?.let(listener::onAnrDetected)
                    }
                }
            }
        } catch (e: InterruptedException) {
            // interrupted: detection stops
        }
    }
}
