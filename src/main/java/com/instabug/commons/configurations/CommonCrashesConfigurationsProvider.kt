/*
 * Answers whether crash repro steps and repro screenshots are enabled by combining the SDK
 * toggles, the REPRO_STEPS feature flag and crash reporting state. Screenshot availability is
 * persisted as a crash preference, and the configurations handler writes it. The other toggles
 * live only in memory.
 */
package com.instabug.commons.configurations

import com.instabug.commons.preferences.PrefSpecs
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

internal class CommonCrashesConfigurationsProvider :
    ConfigurationsProvider {

    /**
     * Backed by the crash preference, so the value survives restarts and falls back to the spec's
     * default until it is written.
     */
    override var isReproScreenshotsAvailable: Boolean by crashPref(
        PrefSpecs.reproAttachmentsAvailability
    )

    override val reproProxyAuthId: Int = 4
    override var userIdentificationEnabled: Boolean = true
    override var isReproStepsEnabledSDK: Boolean = true
    /**
     * Because this starts false, screenshots stay disabled until the flag is set, whatever the
     * server sends.
     */
    override var isReproScreenShotsEnabledSDK: Boolean = false

    private fun isReproFeaturesAvailable(): Boolean =
        InstabugCore.isFeatureAvailable("REPRO_STEPS")

    private fun isCrashReportingEnabled(): Boolean = CrashReportingUtility.isCrashReportingEnabled()

    override fun isReproStepsEnabled(): Boolean {
        return (isReproStepsEnabledSDK &&
                isReproFeaturesAvailable() &&
                isCrashReportingEnabled())
    }

    override fun isReproScreenshotsEnabled(): Boolean {
        // All four checks must hold. For example, "rsa" true with the SDK flag false still gives
        // false.
        return (isReproScreenShotsEnabledSDK &&
                isReproScreenshotsAvailable &&
                isReproFeaturesAvailable() &&
                isCrashReportingEnabled())
    }

}
