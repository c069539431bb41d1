/*
 * Backs availability and the threshold with crash preferences, and derives the enabled state from
 * the SDK, crash reporting and availability.
 */
package com.instabug.terminations.configuration

import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.Instabug

internal class TerminationsConfigurationProviderImpl : TerminationsConfigurationProvider {

    /**
     * The checks short-circuit in order, so availability is read only when the SDK and crash
     * reporting are on.
     */
    override val isEnabled: Boolean
        get() = Instabug.isEnabled() && CrashReportingUtility.isCrashReportingEnabled() && isAvailable

    override var isAvailable: Boolean by crashPref(AVAILABILITY)

    override var threshold: Long by crashPref(THRESHOLD)

    private companion object {
        val AVAILABILITY = "terminations_availability" to false
        val THRESHOLD = "terminations_threshold" to 5000L
    }
}
