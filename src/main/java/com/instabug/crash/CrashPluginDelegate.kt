/*
 * Drives the crash feature's setup. At init it migrates stored configuration, installs the
 * uncaught-exception handler and evaluates repro. Later it reapplies configurations and repro
 * modes as the host reports them, and after each change it re-evaluates the shared repro proxy so
 * that reads of its states see the new values.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.CommonCrashesConfigurationsHandler
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider

/**
 * Fatal crashes and non-fatals: installs the uncaught-exception handler and applies their
 * configurations and repro modes.
 */
internal class CrashPluginDelegate : PluginDelegate {

    /**
     * Lazy, so each handler is built only when init or an event first needs it.
     */
    private val configurationsHandler: ConfigurationsHandler by lazy {
        CrashesServiceLocator.getCrashConfigurationHandler()
    }

    private val commonConfigurationsHandler: ConfigurationsHandler by lazy {
        CommonCrashesConfigurationsHandler(
            CommonsLocator.getConfigurationsProvider(),
            CrashesServiceLocator.nonFatalsReproConfigurationsHandler
        )
    }

    override fun init(context: Context) {
        configurationsHandler.migrateCurrentConfiguration()
        InstabugUncaughtExceptionHandler.install()
        evaluateRepro()
    }

    override fun start(context: Context) {
        // Reading the stored repro configurations is moved off the calling thread; when none are
        // stored, nothing is applied.
        PoolProvider.postIOTask {
            SettingsManager.getInstance().reproConfigurations?.let { handleReproStateConfigurations(it.modesMap) }
        }
    }

    override fun wake() = Unit

    override fun sleep() = Unit

    override fun stop() = Unit

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                // Both handlers parse the same response before repro is evaluated, so the
                // evaluation sees the new values.
                configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                commonConfigurationsHandler.handleConfiguration(sdkCoreEvent.response)
                evaluateRepro()
            }

            is IBGSdkCoreEvent.Features -> evaluateRepro()
            is IBGSdkCoreEvent.ReproState -> handleReproStateConfigurations(sdkCoreEvent.modesMap)
            else -> Unit
        }
    }

    /**
     * Applies the modes to both handlers before evaluating, the same order used for a features
     * response.
     */
    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        configurationsHandler.handle(modesMap)
        commonConfigurationsHandler.handle(modesMap)
        evaluateRepro()
    }

    private fun evaluateRepro() = CommonsLocator.reproProxy.evaluate(CrashesServiceLocator.getReproConfigurationsProvider())
}
