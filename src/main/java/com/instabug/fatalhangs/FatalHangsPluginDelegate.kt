/*
 * Drives fatal hang detection through the plugin lifecycle. Init migrates the stored configuration
 * and evaluates repro, start posts an IO task that applies saved repro modes and then syncs cached
 * hangs, wake starts a detector thread, and sleep and stop interrupt it. Core events go to
 * handlers that re-read the configuration provider, starting detection when the feature is
 * enabled, or stopping it and clearing cached hangs when it is disabled. The detector thread
 * reference is the only mutable state, and each hang it reports is cached and then synced.
 */
package com.instabug.fatalhangs

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

class FatalHangsPluginDelegate : PluginDelegate {

    /**
     * Null means no detector is running; the start check uses this to avoid a second thread, and
     * stopping resets it so a later wake can start a new one.
     */
    private var fatalHangDetectorThread: Thread? = null

    private val configurationHandler: ConfigurationsHandler by lazy {
        FatalHangsServiceLocator.getFatalHangsConfigurationHandler()
    }

    private val configurationProvider by lazy {
        FatalHangsServiceLocator.getFatalHangsConfigurationProvider()
    }

    /**
     * Each detected hang is inserted into the cache first, then a sync of cached hangs is
     * triggered.
     */
    private val onFatalHangDetectedCallback: (FatalHang) -> Unit = { hang ->
        FatalHangsServiceLocator.getFatalHangsCacheManager().insert(hang, Instabug.getApplicationContext())

        syncFatalHangs()
    }

    private val reproProxy by lazy {
        CommonsLocator.reproProxy
    }

    override fun init(context: Context) {
        configurationHandler.migrateCurrentConfiguration()
        reproProxy.evaluate(configurationProvider)
    }

    override fun start(context: Context) {
        // Settings are read and hangs synced off the calling thread, with saved repro modes
        // applied before the sync.
        PoolProvider.postIOTaskWithCheck {
            SettingsManager.getInstance()?.reproConfigurations?.let {
                handleReproStateConfigurations(it.modesMap)
            }
            syncFatalHangs()
        }
    }

    override fun wake() {
        startFatalHangsDetectionIfPossible()
    }

    override fun sleep() {
        stopFatalHangsDetection()
    }

    override fun stop() {
        stopFatalHangsDetection()
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {

            IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("Fatal hangs received network activated event")

                handleNetworkActivated()
            }

            is IBGSdkCoreEvent.ReproState -> {
                handleReproStateConfigurations(sdkCoreEvent.modesMap)
            }

            is IBGSdkCoreEvent.FeaturesFetched -> {
                handleFeaturesFetched(sdkCoreEvent.response)
            }

            is IBGSdkCoreEvent.Features -> {
                handleFatalHangsStateChanged()
            }
        }
    }

    private fun handleNetworkActivated() {
        // When the feature is disabled, network activation does nothing.
        if (configurationProvider.isFatalHangsEnabled) syncFatalHangs()
    }

    private fun handleFeaturesFetched(featuresResponse: String) {
        // The fetched configuration is stored first so the state check below reads the updated
        // enabled flag.
        configurationHandler.handleConfiguration(featuresResponse)
        handleFatalHangsStateChanged()
    }

    private fun handleFatalHangsStateChanged() {
        reproProxy.evaluate(configurationProvider)

        if (configurationProvider.isFatalHangsEnabled) {
            startFatalHangsDetectionIfPossible()
        } else {
            stopFatalHangsDetection()
            // Deletion runs on the IO executor; if getIOExecutor returns null, the safe call skips
            // it.
            clearCachedFatalHangs()
        }
    }

    private fun hasStartedActivities(): Boolean =
        InstabugCore.getStartedActivitiesCount() > 0

    private fun startFatalHangsDetectionIfPossible() {
        // Detection needs the feature enabled, no running thread and at least one started
        // activity, e.g. with 0 started activities a wake does nothing.
        if (!configurationProvider.isFatalHangsEnabled || fatalHangDetectorThread != null || !hasStartedActivities()) return
        val thread = FatalHangsServiceLocator.getFatalHangDetectorThread(onFatalHangDetectedCallback)
        thread.start()
        fatalHangDetectorThread = thread
    }

    private fun syncFatalHangs() {
        // Syncs from start, the detection callback and network activation all run inside this
        // synchronized block.
        synchronized(FatalHangsPluginDelegate::class.java.name) {
            FatalHangsServiceLocator.getFatalHangsSyncManager().syncFatalHangs()
        }
    }

    private fun stopFatalHangsDetection() {
        fatalHangDetectorThread?.interrupt()
        fatalHangDetectorThread = null
    }

    private fun clearCachedFatalHangs() {
        FatalHangsServiceLocator.getIOExecutor()?.execute {
            with(FatalHangsServiceLocator) {
                getFatalHangsCacheManager().deleteAll(getContext())
            }
        }
    }

    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        (configurationHandler as ReproRuntimeConfigurationsHandler).handle(modesMap)
        // Repro is re-evaluated after the new modes are handled so it sees them.
        reproProxy.evaluate(configurationProvider)
    }
}
