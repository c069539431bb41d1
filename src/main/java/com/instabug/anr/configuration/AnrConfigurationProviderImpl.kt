/*
 * Backs the ANR settings with two kinds of storage. ANR availability, V2 availability and the
 * migration timestamp go through crashPref delegates keyed by crash preference constants. The
 * local switch and the repro SDK switches are in-memory fields that start true on each new
 * instance. The enabled checks AND these together: V2 needs ANR enabled, and each repro check
 * needs the repro feature and ANR enabled as well.
 */
package com.instabug.anr.configuration

import com.instabug.commons.preferences.crashPref
import com.instabug.crash.Constants.Preferences
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

internal class AnrConfigurationProviderImpl : AnrConfigurationProvider {
    /**
     * In memory only, so it is true again for each new instance, unlike the crashPref values
     * below.
     */
    private var anrLocallyEnabled = true
    /**
     * Read and written through crashPref under its preference key, not in a field.
     */
    private var anrAvailability by crashPref(Preferences.ANR_AVAILABILITY)
    override var lastEarlyAnrMigrationMillis by crashPref(Preferences.LAST_EARLY_ANR_MIGRATION_MILLIS)
    private var anrV2Availability by crashPref(Preferences.ANR_V2_AVAILABLE)

    fun getAnrLocallyEnabled(): Boolean = anrLocallyEnabled

    override fun setAnrLocallyEnabled(anrLocallyEnabled: Boolean) {
        this.anrLocallyEnabled = anrLocallyEnabled
    }

    fun isAnrAvailable(): Boolean = anrAvailability

    override fun setAnrAvailable(isAnrAvailable: Boolean) {
        anrAvailability = isAnrAvailable
    }

    fun isAnrV2Available(): Boolean = anrV2Availability

    override fun setAnrV2Available(isAnrV2Available: Boolean) {
        anrV2Availability = isAnrV2Available
    }

    // All three checks are always evaluated.
    override val isAnrEnabled: Boolean
        get() = CrashReportingUtility.isCrashReportingEnabled() and getAnrLocallyEnabled() and isAnrAvailable()

    /**
     * V2 implies ANR enabled: V2 available with crash reporting off still gives false.
     */
    override val isAnrV2Enabled: Boolean
        get() = isAnrV2Available() && isAnrEnabled

    private var isReproScreenShotsEnabledSDK = true
    fun isReproScreenShotsEnabledSDK(): Boolean {
        return isReproScreenShotsEnabledSDK
    }

    override fun setReproScreenShotsEnabledSDK(isReproScreenShotsEnabledSDK: Boolean) {
        this.isReproScreenShotsEnabledSDK = isReproScreenShotsEnabledSDK
    }

    private var isReproStepsEnabledSDK = true

    fun isReproStepsEnabledSDK(): Boolean {
        return isReproStepsEnabledSDK
    }

    override fun setReproStepsEnabledSDK(isReproStepsEnabledSDK: Boolean) {
        this.isReproStepsEnabledSDK = isReproStepsEnabledSDK
    }

    override val reproProxyAuthId: Int
        get() = 6

    private val isReproFeaturesAvailable: Boolean
        get() = InstabugCore.isFeatureAvailable("REPRO_STEPS")

    /**
     * With ANR off this is false even when the SDK switch and the REPRO_STEPS feature are both on.
     */
    override fun isReproStepsEnabled(): Boolean =
        isReproStepsEnabledSDK && isReproFeaturesAvailable && isAnrEnabled

    /**
     * Screenshots need everything steps need, plus isReproScreenshotsAvailable().
     */
    override fun isReproScreenshotsEnabled(): Boolean =
        isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable() && isReproFeaturesAvailable && isAnrEnabled

    private var isReproScreenshotsAvailable: Boolean = true
    /**
     * Availability is read from CrashReportingUtility on each call.
     */
    override fun isReproScreenshotsAvailable(): Boolean =
        CrashReportingUtility.isReproScreenshotsAvailable()

    override fun setReproScreenshotsAvailable(isAvailable: Boolean) {
        this.isReproScreenshotsAvailable = isAvailable
    }
}
