/*
 * Forwards three availability checks to the crash configuration provider and the commons
 * configuration provider, reading them fresh on every call.
 */
package com.instabug.crash.utils

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator

internal object CrashReportingUtility {
    fun isCrashReportingEnabled(): Boolean = CrashesServiceLocator.crashConfigurationProvider.isCrashReportingEnabled()

    fun isNonFatalReportingEnabled(): Boolean = CrashesServiceLocator.crashConfigurationProvider.isNonFatalReportingEnabled()

    fun isReproScreenshotsAvailable(): Boolean = CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable
}
