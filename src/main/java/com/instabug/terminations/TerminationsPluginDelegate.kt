/*
 * Drives the terminations feature through the plug-in lifecycle. Every lifecycle call and feature
 * event is posted to one ordered queue, where isLastEnabled keeps the state last acted on, so
 * enable and disable transitions each happen once and in order. Enabling adds the watcher on the
 * crashes cache and starts the snapshot captors and the detector service. Disabling stops them,
 * deletes the terminations folder and removes the watcher. Start also migrates old sessions, links
 * the results and hands sending to another thread.
 */
package com.instabug.terminations

import android.content.Context
import androidx.annotation.WorkerThread
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.Incident
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.di.ServiceLocator

/**
 * Runs the terminations feature while its configuration enables it: captures snapshots and keeps
 * the detector service up while the app runs, and at launch turns the old sessions that ended in a
 * termination into terminations and sends them. Every operation runs on one ordered queue.
 */
internal class TerminationsPluginDelegate : PluginDelegate {

    /**
     * Controls the detector service: starting it, stopping it and scheduling its delayed stop.
     */
    private val launcher = TerminationsDetectorService.Launcher()

    /**
     * The state last acted on; changed only on the queue.
     */
    private var isLastEnabled = false

    private val configurationProvider
        get() = ServiceLocator.getTerminationsConfigurationProvider()

    private val crashesCacheDir
        get() = CommonsLocator.getCrashesCacheDir()

    /**
     * Watches the old session folders before anything may cleanse them; start lets go of them if
     * the feature is off.
     */
    override fun init(context: Context) {
        // Done at once here, not on the queue like every other call.
        if (configurationProvider.isEnabled) crashesCacheDir.addWatcher(FEATURE_ID)
    }

    override fun start(context: Context) {
        operateOnExec {
            // The first state is taken as it is, without comparing it to the initial false.
            isLastEnabled = configurationProvider.isEnabled
            logVerbose("Terminations -> initial state = $isLastEnabled")
            if (!isLastEnabled) {
                crashesCacheDir.removeWatcher(FEATURE_ID)
                return@operateOnExec
            }
            startCapturing()
            // Migration runs only when the feature is on at start; enabling it later only starts
            // capturing.
            migrateAndSync(context)
        }
    }

    override fun wake() {
        // While the feature is disabled, waking does nothing; enabling is left to
        // onFeatureStateChange.
        operateOnExec { if (isLastEnabled) startCapturing() }
    }

    /**
     * The detector outlives the app's stay in the background only for a while.
     */
    override fun sleep() {
        operateOnExec { if (isLastEnabled) launcher.scheduleTerminator() }
    }

    override fun stop() {
        // Runs whatever the state, so capturing is stopped even if it was never started.
        operateOnExec { stopCapturing() }
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> operateOnExec {
                // The new configuration is stored before the state is compared, so the comparison
                // sees it.
                ServiceLocator.configurationHandler.handleConfiguration(sdkCoreEvent.response)
                onFeatureStateChange()
            }

            is IBGSdkCoreEvent.Features -> operateOnExec { onFeatureStateChange() }
            else -> Unit
        }
    }

    @WorkerThread
    private fun onFeatureStateChange() {
        val isEnabled = configurationProvider.isEnabled
        // Repeated events with no change of state do nothing.
        if (isEnabled == isLastEnabled) return
        isLastEnabled = isEnabled
        logVerbose("Terminations -> enabled = $isEnabled")
        if (isEnabled) {
            crashesCacheDir.addWatcher(FEATURE_ID)
            startCapturing()
        } else {
            stopCapturing()
            // Deletes the running session's terminations folder, so none of its snapshots are left
            // for a later migration.
            ServiceLocator.terminationsCacheDir.deleteFileDir()
            crashesCacheDir.removeWatcher(FEATURE_ID)
        }
    }

    @WorkerThread
    private fun startCapturing() {
        CommonsLocator.getCaptorsRegistry().start(FEATURE_ID, AbstractTerminationSnapshotCaptor.Factory())
        CommonsLocator.getCaptorsRegistry().start(FEATURE_ID, StateSnapshotCaptor.Factory())
        // The OS may refuse to start a service for an app in the background.
        runCatching { launcher.start(ServiceLocator.appCtx) }
            .runOrReportError("Couldn't start terminations detector")
    }

    @WorkerThread
    private fun stopCapturing() {
        CommonsLocator.getCaptorsRegistry().stop(FEATURE_ID, CAPTOR_ID)
        CommonsLocator.getCaptorsRegistry().stop(FEATURE_ID, StateSnapshotCaptor.ID)
        runCatching { launcher.stop(ServiceLocator.appCtx) }
            .runOrReportError("Couldn't stop terminations detector")
    }

    @WorkerThread
    private fun migrateAndSync(ctx: Context) {
        // A Failed result still reaches the consent below, so the old folders are released either
        // way.
        val result = ServiceLocator.migrator(ctx)
        logVerbose("Terminations -> migration result $result")
        if (result is MigrationResult.Migrated) {
            val sessionLinker = CommonsLocator.getSessionLinker()
            result.incidents.forEach { sessionLinker.link(it, 1) }
            result.migratedSessions.forEach { sessionLinker.validateWeakLink(it, null, Incident.Type.Termination) }
        }
        // Consent comes only after migration, which is the last thing here to read the old
        // folders.
        crashesCacheDir.consentOnCleansing(FEATURE_ID)
        // Off the queue, so a snapshot the detector service waits for isn't held up by the network.
        PoolProvider.postIOTask {
            runCatching { ServiceLocator.syncer(ctx) }.runOrReportError("Couldn't sync terminations")
        }
    }

    private fun operateOnExec(operation: () -> Unit) {
        PoolProvider.postOrderedIOTask(ServiceLocator.EXECUTION_QUEUE) {
            // Errors are caught and reported inside each task, so none escapes to the queue.
            runCatching(operation).runOrReportError("Terminations operation failed")
        }
    }

    private companion object {
        /**
         * The feature's id as a launcher of captors and as a watcher of the session folders.
         */
        const val FEATURE_ID = 2
        const val CAPTOR_ID = 2
    }
}
