/*
 * Combines stored, in-memory and feature-flag values into the fatal-hang and repro checks.
 * Availability persists in the crash preferences, and the sensitivity is fixed at 2000 ms. Each
 * repro check also requires fatal hangs to be enabled.
 */
package com.instabug.fatalhangs.configuration

import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

/**
 * Fatal hangs are off until the server makes them available. The repro SDK switches live in
 * memory and start on, until a repro mode turns them off.
 */
internal class FatalHangsConfigurationProviderImpl : FatalHangsConfigurationProvider {

    /**
     * Key and default come from FATAL_HANGS_AVAILABILITY, so a fresh install reads false.
     */
    override var isFatalHangsAvailable: Boolean by crashPref(FATAL_HANGS_AVAILABILITY)

    override val isFatalHangsEnabled: Boolean
        get() = CrashReportingUtility.isCrashReportingEnabled() && isFatalHangsAvailable

    override val fatalHangsSensitivity: Long = DEFAULT_FATAL_HANGS_SENSITIVITY_MS

    override var isReproStepsEnabledSDK: Boolean = true
    override var isReproScreenShotsEnabledSDK: Boolean = true

    /**
     * The key under which the configuration handler looks up this provider's repro mode.
     */
    override val reproProxyAuthId: Int = 8

    private val isReproFeaturesAvailable: Boolean
        get() = InstabugCore.isFeatureAvailable("REPRO_STEPS")

    /**
     * Example: with the steps switch on and REPRO_STEPS available but crash reporting off, this
     * returns false, because isFatalHangsEnabled needs both crash reporting and availability.
     */
    override fun isReproStepsEnabled(): Boolean =
        isReproStepsEnabledSDK && isReproFeaturesAvailable && isFatalHangsEnabled

    /**
     * Screenshots need their own SDK switch plus the commons provider's screenshot availability;
     * the steps switch itself is not read.
     */
    override fun isReproScreenshotsEnabled(): Boolean =
        isReproScreenShotsEnabledSDK && CrashReportingUtility.isReproScreenshotsAvailable() &&
            isReproFeaturesAvailable && isFatalHangsEnabled

    private companion object {
        val FATAL_HANGS_AVAILABILITY = "crashes_fatal_hangs_availability" to false
        const val DEFAULT_FATAL_HANGS_SENSITIVITY_MS = 2000L
    }
}
