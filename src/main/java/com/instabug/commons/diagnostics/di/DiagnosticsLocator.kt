/*
 * Hands out the diagnostics objects. One config provider is built on first access and then shared,
 * while each call to getConfigHandler or getReporter builds a new object.
 */
package com.instabug.commons.diagnostics.di

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.diagnostics.configurations.DefaultDiagnosticsConfigProvider
import com.instabug.commons.diagnostics.configurations.DiagnosticsConfigHandler
import com.instabug.commons.diagnostics.configurations.DiagnosticsConfigProvider
import com.instabug.commons.diagnostics.reporter.DefaultDiagnosticsReporter
import com.instabug.commons.diagnostics.reporter.DiagnosticsReporter

internal object DiagnosticsLocator {
    /**
     * Every handler writes into this one instance, so a flag stored from a response is the one
     * later readers see.
     */
    val configProvider: DiagnosticsConfigProvider by lazy { DefaultDiagnosticsConfigProvider() }

    fun getConfigHandler(): ConfigurationsHandler = DiagnosticsConfigHandler(configProvider)

    fun getReporter(): DiagnosticsReporter = DefaultDiagnosticsReporter()
}
