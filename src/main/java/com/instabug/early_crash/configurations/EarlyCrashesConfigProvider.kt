package com.instabug.early_crash.configurations

import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.utils.CrashReportingUtility

/**
 * The provider for early crashes configurations.
 *
 */
internal class EarlyCrashesConfigProvider(
    private val persistence: EarlyCrashesConfigPersistence,
    private val crashConfigurationProvider: CrashConfigurationProvider
) : IEarlyCrashesConfigProvider {

    /**
     * Check if the early crashes feature is available.
     *
     * @return `true` if the early crashes feature is available, `false` otherwise.
     */
    override fun isEarlyCrashesAvailable(): Boolean = persistence.isEarlyCrashCaptureEnabled()

    /**
     * Check if the early crashes feature is enabled.
     * This value is not cached, so it uses [CrashReportingUtility.isCrashReportingEnabled] to check each time.
     *
     * @return `true` if the early crashes feature is available and enabled, `false` otherwise.
     */
    override fun isEarlyCrashesEnabled(): Boolean =
        isEarlyCrashesAvailable() && CrashReportingUtility.isCrashReportingEnabled()

    /**
     * Specifies the maximum number of early crash reports that can be cached at any given time.
     */
    @Suppress("kotlin:S6531")
    override val maxCachedReports: Int
        get() = 100

    /**
     * Whether immediate sync is enabled for the early crash report.
     */
    override val immediateSyncEnabled: Boolean
        get() = crashConfigurationProvider.isMetadataImmediateSyncAvailable

    /**
     * Set the current status of the early crash capture,
     * Enable or disable the early crashes capture.
     *
     * @param isAvailable the early crash capture status.
     */
    override fun setEarlyCrashesAvailable(isAvailable: Boolean) {
        // Only availability is persisted. isEarlyCrashesEnabled also requires crash reporting to
        // be enabled at call time, so storing true alone does not turn capture on.
        // maxCachedReports is a fixed 100, and immediateSyncEnabled is read from the crash
        // configuration on every access.
        persistence.setEarlyCrashCaptureEnabled(isAvailable)
    }
}
