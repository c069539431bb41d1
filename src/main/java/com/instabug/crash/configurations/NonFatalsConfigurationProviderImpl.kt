/*
 * Decides whether non-fatal reports may carry repro steps and repro screenshots. Each answer is
 * the AND of local switches (all starting true), the "REPRO_STEPS" feature check and the non-fatal
 * reporting setting in CrashReportingUtility. The setters change only the local switches, so the
 * shared-feature and reporting checks still apply after any setter call.
 */
package com.instabug.crash.configurations

import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

internal class NonFatalsConfigurationProviderImpl : NonFatalsConfigurationProvider {

    private var isReproScreenShotsEnabledSDK = true
    private var isReproStepsEnabledSDK = true
    private var isReproScreenshotsAvailable = true


    /**
     * Read fresh on every call, never cached, so a change in feature availability takes effect on
     * the next query.
     */
    private val isReproFeaturesAvailable: Boolean
        get() = InstabugCore.isFeatureAvailable(
            "REPRO_STEPS"
        )

    override fun isReproStepsEnabled(): Boolean =
        isReproStepsEnabledSDK &&
                isReproFeaturesAvailable &&
                CrashReportingUtility.isNonFatalReportingEnabled()

    /**
     * Screenshots need everything steps need plus isReproScreenshotsAvailable(), so screenshots
     * can be on only while steps are also on.
     */
    override fun isReproScreenshotsEnabled(): Boolean =
        isReproScreenShotsEnabledSDK &&
                isReproFeaturesAvailable && isReproScreenshotsAvailable() && CrashReportingUtility.isNonFatalReportingEnabled()

    override fun isReproScreenshotsAvailable(): Boolean =
        isReproScreenshotsAvailable && CrashReportingUtility.isReproScreenshotsAvailable()

    val reproProxyAuthId: Int
        get() = 5

    fun isReproScreenShotsEnabledSDK(): Boolean = isReproScreenShotsEnabledSDK

    override fun setReproScreenShotsEnabledSDK(value: Boolean) {
        isReproScreenShotsEnabledSDK = value
    }

    fun isReproStepsEnabledSDK(): Boolean = isReproStepsEnabledSDK

    override fun setReproStepsEnabledSDK(value: Boolean) {
        isReproStepsEnabledSDK = value
    }

    override fun setReproScreenshotsAvailable(value: Boolean) {
        isReproScreenshotsAvailable = value
    }
}
