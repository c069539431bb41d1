/*
 * Keeps a persisted crash-diagnostics availability flag and derives overall enablement from it
 * plus the SDK and crash-reporting switches.
 */
package com.instabug.commons.diagnostics.configurations

import com.instabug.commons.diagnostics.DiagnosticsConstants
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.Instabug

class DefaultDiagnosticsConfigProvider : DiagnosticsConfigProvider {

    @set:JvmName("updateDiagnosticsAvailable")
    private var diagnosticsAvailable by crashPref(DiagnosticsConstants.Preferences.CRASH_DIAGNOSTICS_AVAILABILITY)

    fun isDiagnosticsAvailable() = diagnosticsAvailable

    override fun setDiagnosticsAvailable(available: Boolean) {
        diagnosticsAvailable = available
    }

    override fun isDiagnosticsEnabled(): Boolean {
        // Evaluated left to right with short-circuiting, so the preference is read only when the
        // SDK and crash reporting are both enabled.
        return Instabug.isEnabled() && CrashReportingUtility.isCrashReportingEnabled() && isDiagnosticsAvailable()
    }
}
