/*
 * Connects diagnostics to the plugin lifecycle, leaving init, start, stop and sleep empty. On wake
 * it reads OS exit records on Android R and later and reports each one as a calibration event
 * through the locator's reporter. When features are fetched, it passes the raw response to the
 * locator's configuration handler.
 */
package com.instabug.commons.diagnostics

import android.content.Context
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

internal class DiagnosticsPluginDelegate : PluginDelegate {
    override fun init(context: Context) {}

    override fun start(context: Context) {}

    override fun stop() {}

    override fun wake() {
        // Without an application context, reporting is skipped for this wake.
        val applicationContext = Instabug.getApplicationContext() ?: return
        reportOSExitDiagnostics(applicationContext)
    }

    override fun sleep() {}

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                // The raw response goes straight to the handler, which catches and reports its own
                // parsing errors.
                getConfigHandler().handleConfiguration(sdkCoreEvent.response)
            }
            else -> Unit
        }
    }

    private fun getConfigHandler(): ConfigurationsHandler = DiagnosticsLocator.getConfigHandler()

    private fun reportOSExitDiagnostics(ctx: Context) {
        // Scoping to the locator makes getReporter() below resolve against DiagnosticsLocator.
        with(DiagnosticsLocator) {
            // OS exit info is only available starting from Android R
            if (!isAtLeastRunningR()) return
            // The extractor receives the baseline preference key with its -1 default. Each
            // returned record's internalReason becomes one CalibrationDiagnosticEvent, reported in
            // list order.
            DefaultOSExitInfoExtractor()
                .extract(ctx, DiagnosticsConstants.Preferences.exitInfoBaselineSpecs)
                .infoList
                .asSequence()
                .map { it.internalReason }
                .map(::CalibrationDiagnosticEvent)
                .forEach(getReporter()::report)
        }
    }
}
