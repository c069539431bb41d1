/*
 * Runs the older ANR path, a background detector thread plus an uploader job for stored ANR
 * reports, driven by the plugin lifecycle and SDK core events. Each lifecycle entry except init
 * returns early when anrV2Enabled holds, so this path only runs below API 30 or with V2 off.
 * Configuration events go through the configuration handler, and handleAnrStateChanged then
 * re-evaluates the repro proxy and starts or tears down the thread. anrDetectorThread is the
 * shared state: null means no detector runs. onAnrDetected is the listener handed to each new
 * thread, and it stores the report and then links it to the session.
 */
package com.instabug.anr

import android.content.Context
import android.os.Build

import androidx.annotation.WorkerThread

import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.model.Anr
import com.instabug.anr.network.InstabugAnrUploaderJob
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.utils.CrashCleanupUtils
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.AppUtils
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproCapturingProxy
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

internal class AnrPluginDelegate : PluginDelegate, AnrListener {
    private val anrConfigurationHandler: ConfigurationsHandler by lazy {
        AnrServiceLocator.anrConfigurationHandler
    }

    private val anrConfigurationProvider: AnrConfigurationProvider by lazy {
        AnrServiceLocator.anrConfigurationProvider
    }

    private val reproProxy: ReproCapturingProxy by lazy {
        CommonsLocator.reproProxy
    }

    /**
     * Null when no detector runs; every teardown interrupts and then clears it, so
     * canStartAnrDetection can later create a fresh thread.
     */
    private var anrDetectorThread: InstabugAnrDetectorThread? = null
    private var context: Context? = null

    /**
     * Reached from an IO task or the Features event; for example, once a features fetch turns V2
     * on for API 30+, any running thread is interrupted and dropped here.
     */
    private fun handleAnrStateChanged() {
        reproProxy.evaluate(anrConfigurationProvider)
        if (!anrV2Enabled() && isAnrEnabled) {
            startAnrDetectionIfPossible()
        } else {
            anrDetectorThread?.interrupt()
            anrDetectorThread = null
        }
    }

    /**
     * On API below R this is false whatever the provider flag says.
     */
    private fun anrV2Enabled(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && anrConfigurationProvider.isAnrV2Enabled

    private fun handleFeaturesFetched(featuresResponse: String) {
        // Configuration is applied at once, before the state is re-evaluated, because
        // handleAnrStateChanged and the delegates after this one read the provider values that
        // handleConfiguration updates.
        anrConfigurationHandler.handleConfiguration(featuresResponse)
        // The state check runs on an IO thread, after the configuration above has been applied.
        PoolProvider.postIOTask(::handleAnrStateChanged)
    }

    private fun startAnrDetection() {
        // With the SDK disabled no thread is made and the field stays null, so a later wake can
        // try again.
        if (Instabug.isEnabled()) {
            anrDetectorThread = InstabugAnrDetectorThread(
                this,
                Anr.Factory(),
                ProcessStateHelper()
            )
            anrDetectorThread?.start()
        }
    }

    @WorkerThread
    private fun startAnrsUploaderService() {
        // With ANR reporting off, stale state files and stored reports are left untouched.
        if (!anrConfigurationProvider.isAnrEnabled) {
            return
        }
        CrashCleanupUtils.cleanStaleANRStateFiles()

        // The uploader job starts only when at least one stored report exists.
        if (AnrReportsDbHelper.getAnrsCount() > 0) {
            InstabugAnrUploaderJob.getInstance().start()
        }
    }

    /**
     * Synchronized so two callers cannot both pass the null check in canStartAnrDetection and
     * start two threads.
     */
    @Synchronized
    private fun startAnrDetectionIfPossible() {
        if (canStartAnrDetection()) {
            startAnrDetection()
        }
    }

    /**
     * Needs no existing thread, ANR enabled and the app in the foreground, so a wake while
     * backgrounded starts nothing.
     */
    private fun canStartAnrDetection(): Boolean =
        anrDetectorThread == null && isAnrEnabled && AppUtils.isAppForeground(Instabug.getApplicationContext())

    private val isAnrEnabled: Boolean
        get() = anrConfigurationProvider.isAnrEnabled

    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        (anrConfigurationHandler as ReproRuntimeConfigurationsHandler).handle(modesMap)
        // Evaluated again after the handler applies the modes, so the proxy sees the new values.
        reproProxy.evaluate(anrConfigurationProvider)
    }

    /**
     * Unlike the other lifecycle methods, this runs whatever the V2 state.
     */
    override fun init(context: Context) {
        this.context = context
        reproProxy.evaluate(anrConfigurationProvider)
        anrConfigurationHandler.migrateCurrentConfiguration()
    }

    override fun start(context: Context) {
        if (anrV2Enabled()) return
        PoolProvider.postIOTask {
            // A null settings manager or no stored repro configurations leaves nothing to apply.
            SettingsManager.getInstance()?.reproConfigurations?.let {
                handleReproStateConfigurations(it.modesMap)
            }
        }
    }

    override fun wake() {
        InstabugSDKLogger.d("IBG-CR", "Waking ANR plugin delegate")
        if (anrV2Enabled()) return
        PoolProvider.postIOTask(::startAnrsUploaderService)
        // Detection is attempted on the calling thread while the upload check runs on IO.
        startAnrDetectionIfPossible()
    }

    override fun sleep() {
        if (anrV2Enabled()) return
        // Same teardown as stop.
        anrDetectorThread?.interrupt()
        anrDetectorThread = null
    }

    override fun stop() {
        if (anrV2Enabled()) return
        anrDetectorThread?.interrupt()
        anrDetectorThread = null
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            // When the network comes up, stored reports get another chance to upload.
            IBGSdkCoreEvent.NetworkActivated -> PoolProvider.postIOTask(::startAnrsUploaderService)
            is IBGSdkCoreEvent.FeaturesFetched -> handleFeaturesFetched(sdkCoreEvent.response)
            is IBGSdkCoreEvent.Features -> handleAnrStateChanged()
            is IBGSdkCoreEvent.ReproState -> handleReproStateConfigurations(sdkCoreEvent.modesMap)
            else -> {}
        }
    }

    @WorkerThread
    override fun onAnrDetected(anr: Anr) {
        // The report is stored before it is linked to the session.
        anr.anrState = 1
        AnrReportsDbHelper.insert(anr)
        CommonsLocator.getSessionLinker().link(anr, 1)
    }
}
