/*
 * Records an app termination when a task of the app is removed and the app has no tasks left. It
 * reports a "captured" calibration diagnostic, then, inside the locator's executor block, builds a
 * snapshot, saves it to the terminations cache and passes it to the session provider before
 * stopping itself. The nested Launcher starts and stops the service and can schedule a delayed
 * timer task. A shared companion flag marks that a start was issued: Launcher.start sets it and
 * onDestroy clears it.
 */
package com.instabug.terminations

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.commons.logging.InstabugLogger
import com.instabug.commons.session.SessionProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.terminations.di.ServiceLocator
import com.instabug.terminations.diagnostics.TerminationDiagnostics
import com.instabug.terminations.model.SnapshotFactory
import java.util.Timer
import java.util.TimerTask

internal class TerminationsDetectorService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY tells the system not to recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        InstabugSDKLogger.d("IBG-CR", "Application task removed")

        captureTermination()

        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        InstabugSDKLogger.d("IBG-CR", "Terminations detector destroyed")

        // Clearing the flag lets a later Launcher.start send a new start intent, since stop leaves
        // it set.
        isRunning = false

        super.onDestroy()
    }

    /**
     * Fetched from the locator on every access rather than held by the service.
     */
    private val sessionProvider: SessionProvider
        get() =
            CommonsLocator.getSessionProvider()

    @Suppress("TooGenericExceptionCaught")
    private fun captureTermination() {
        // Exceptions are caught and logged with the failure message, and stopSelf is then skipped,
        // so the service keeps running.
        runCatching {
            // A termination is only recorded once the app has no tasks left.
            if (!hasNoRunningTasks(this)) {
                // This return leaves captureTermination itself, so the logResult block below does
                // not run and the service is not stopped.
                return
            }
            DiagnosticsLocator.getReporter().report(
                event = CalibrationDiagnosticEvent(
                    module = TerminationDiagnostics(),
                    state = "captured"
                )
            )

            val startTime = System.currentTimeMillis()

            // The snapshot is saved to the cache before the session provider receives it.
            ServiceLocator.executor.executeAndGet {
                val snapshot = applicationContext.let(SnapshotFactory::create)
                ServiceLocator.terminationsCacheDir.save(applicationContext, snapshot)

                sessionProvider.handleSnapshot(snapshot, 0)
            }

            val totalTime = System.currentTimeMillis() - startTime

            val logsProgress = ServiceLocator.logsCollector.getProgress()
            // Progress is a fraction, so 0.425 becomes 42, because toInt truncates.
            val logPercentage = (logsProgress * 100).toInt()
            InstabugLogger.log("Termination snapshot saved in ${totalTime}ms with ${logPercentage}% logs")

            stopSelf()
        }.also { result ->
            InstabugLogger.logResult(result, "Couldn't save termination incident")
        }
    }

    private fun hasNoRunningTasks(context: Context): Boolean =
        countAppTasks(getActivityManager(context)) == 0

    private fun getActivityManager(context: Context): ActivityManager =
        context.getSystemService(ACTIVITY_SERVICE) as ActivityManager

    /**
     * From Lollipop this counts the app's own tasks. Earlier versions scan up to 100 recent tasks
     * and keep only those whose original activity is in this package, so tasks without
     * origActivity are not counted.
     */
    private fun countAppTasks(manager: ActivityManager) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.appTasks
        } else {
            @Suppress("DEPRECATION")
            manager.getRecentTasks(100, 0).filter {
                it.origActivity?.packageName == packageName
            }
        }.size

    internal class Launcher {

        private var timer: Timer? = null

        private fun createTimerTask(): TimerTask = TerminatorTask(this)

        /**
         * Prefers the argument's application context and falls back to the locator's context when
         * the argument is null.
         */
        private fun resolveContext(context: Context?): Context? =
            context?.applicationContext ?: ServiceLocator.appCtx

        private fun createServiceIntent(context: Context) =
            Intent(context, TerminationsDetectorService::class.java)

        fun start(context: Context?) {
            // A pending terminator timer is cancelled first, even when the detector is already
            // running.
            timer?.cancel()

            if (isRunning()) {
                return
            }
            InstabugSDKLogger.d("IBG-CR", "Starting terminations detector")

            val appContext = resolveContext(context)
            appContext?.startService(createServiceIntent(appContext))

            // The flag is set even when no context resolved and no service was started.
            setRunning(true)
        }

        fun stop(context: Context? = null) {
            if (!isRunning()) {
                return
            }
            InstabugSDKLogger.d("IBG-CR", "Terminating terminations detector")

            val appContext = resolveContext(context)
            appContext?.stopService(createServiceIntent(appContext))
        }

        /**
         * The default delay is 1500 * 50 = 75000 ms. Any previous timer is cancelled, so only the
         * latest task stays scheduled.
         */
        fun scheduleTerminator(delay: Long = 1500 * 50) {
            timer?.cancel()

            val newTimer = Timer()
            newTimer.schedule(createTimerTask(), delay)
            timer = newTimer

            InstabugSDKLogger.d(
                "IBG-CR",
                "Scheduled terminations detector terminator."
            )
        }
    }

    companion object {
        /**
         * This flag is shared by every service instance and the Launcher.
         */
        private var isRunning = false

        @Synchronized
        fun isRunning() = isRunning

        @Synchronized
        fun setRunning(value: Boolean) {
            isRunning = value
        }
    }
}
