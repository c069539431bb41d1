/*
 * Stops the detector service through the launcher when the timer fires.
 */
package com.instabug.terminations

import java.util.TimerTask

/**
 * Stops the terminations detector once the app has stayed in the background for the scheduled
 * delay.
 */
internal class TerminatorTask(private val launcher: TerminationsDetectorService.Launcher) : TimerTask() {
    override fun run() {
        launcher.stop()
    }
}
