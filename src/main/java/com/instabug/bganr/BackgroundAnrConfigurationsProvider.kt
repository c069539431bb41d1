/*
 * Combines a stored availability flag with SDK, crash-reporting and ANR settings to decide whether
 * background ANRs are active.
 */
package com.instabug.bganr

import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.library.Instabug

internal class BackgroundAnrConfigurationsProvider(
    private val crashesConfigurationsProvider: CrashConfigurationProvider,
    private val anrConfigurationsProvider: AnrConfigurationProvider,
) : IBackgroundAnrConfigurationsProvider {

    // BG ANRs availability setting
    override var isAvailable: Boolean by crashPref(PREF_BG_ANR_AVAILABILITY)

    /**
     * All four conditions must hold. Evaluation stops at the first false one, so when the SDK is
     * disabled the other three are never read.
     */
    override val isEnabled: Boolean get() =
        Instabug.isEnabled()
                && crashesConfigurationsProvider.isCrashReportingEnabled()
                && anrConfigurationsProvider.isAnrEnabled
                && isAvailable

    override val isAnrV2Enabled: Boolean get() = anrConfigurationsProvider.isAnrV2Enabled
}
