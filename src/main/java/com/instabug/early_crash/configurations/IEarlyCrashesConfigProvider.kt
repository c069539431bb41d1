package com.instabug.early_crash.configurations

/**
 * The provider for early crashes configurations.
 */
internal interface IEarlyCrashesConfigProvider {
    /**
     * Checks if the early crashes feature is available.
     * @return `true` if the early crashes feature is available, `false` otherwise.
     */
    fun isEarlyCrashesAvailable(): Boolean

    /**
     * Checks if the early crashes feature is enabled.
     * @return `true` if the early crashes feature is available and enabled, `false` otherwise.
     */
    fun isEarlyCrashesEnabled(): Boolean

    /**
     * The maximum number of reports that can be cached.
     */
    @Suppress("kotlin:S6531")
    val maxCachedReports: Int

    /**
     * Whether immediate metadata synchronization is enabled.
     */
    val immediateSyncEnabled: Boolean

    /**
     * Set the current status of the early crash capture,
     * Enable or disable the early crashes capture.
     *
     * @param isAvailable the early crash capture status.
     */
    fun setEarlyCrashesAvailable(isAvailable: Boolean)
}
