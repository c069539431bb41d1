package com.instabug.crash.configurations

import com.instabug.crash.models.IgnoredNonFatal

/**
 * Crash feature flags. Crash reporting is enabled only when the local switch and the availability
 * flag are both on. Non-fatal reporting also needs its own availability flag.
 */
internal interface CrashConfigurationProvider {

    /**
     * indicates whether Crash reporting is available
     */
    var isCrashReportingAvailable: Boolean

    /**
     * indicates whether the Crash metadata callback is enabled
     */
    var isCrashMetaDataCallbackEnabled: Boolean

    /**
     * indicates whether the Crash metadata immediate Sync is available
     */
    var isMetadataImmediateSyncAvailable: Boolean

    /**
     * Sets whether Non-Fatal Crash reporting is available
     */
    fun setNonFatalReportingAvailable(value: Boolean)

    /**
     * Sets whether Crash reporting is enabled locally
     */
    fun setCrashReportingLocallyEnabled(value: Boolean)

    /**
     * indicates whether Crash reporting is both enabled locally and available
     */
    fun isCrashReportingEnabled(): Boolean

    /**
     * indicates whether Non-fatal Crash reporting is available and Crash reporting is enabled
     */
    fun isNonFatalReportingEnabled(): Boolean

    /**
     * Returns a list of non fatals errors to be ignored
     */
    fun getIgnoreNonFatalList(): List<IgnoredNonFatal>?

    /**
     * Returns true if ignoring non fatal errors list is available
     */
    fun isIgnoreNonFatalAvailable() : Boolean

    /**
     * Set ignored non fatal as list
     */
    fun setIgnoreNonFatalList(value: List<IgnoredNonFatal>?)

}
