/*
 * Keeps crash settings in preference-backed properties plus one flag held in memory, and combines
 * them into enabled checks. Crash reporting counts as enabled only when the local flag and stored
 * availability are both true; non-fatal reporting also needs its own availability.
 */
package com.instabug.crash.configurations

import com.instabug.commons.preferences.IgnoredNonFatalListReadWriteStrategy
import com.instabug.commons.preferences.crashPref
import com.instabug.commons.preferences.crashWeakPref
import com.instabug.crash.Constants.Preferences
import com.instabug.crash.models.IgnoredNonFatal

internal class CrashConfigurationProviderImpl : CrashConfigurationProvider {

    /**
     * Starts true on each new instance; its setter is private, so only
     * setCrashReportingLocallyEnabled changes it.
     */
    var crashReportingLocallyEnabled = true
        private set

    override var isCrashReportingAvailable by crashPref(
        Preferences.CRASH_REPORTING_AVAILABILITY
    )

    override var isCrashMetaDataCallbackEnabled by crashPref(
        Preferences.CRASH_METADATA_CALLBACK_ENABLED
    )

    override var isMetadataImmediateSyncAvailable by crashPref(
        Preferences.METADATA_IMMEDIATE_SYNC_AVAILABILITY
    )

    // the setter is renamed so it does not clash with setNonFatalReportingAvailable
    var isNonFatalReportingAvailable by crashPref(
        Preferences.NON_FATAL_AVAILABILITY
    )
        @JvmName("updateNonFatalReportingAvailable") private set

    private var ignoredNonFatals: List<IgnoredNonFatal>? by crashWeakPref(
        "ignored_non_fatals",
        IgnoredNonFatalListReadWriteStrategy()
    )

    override fun setNonFatalReportingAvailable(value: Boolean) {
        isNonFatalReportingAvailable = value
    }

    override fun setCrashReportingLocallyEnabled(value: Boolean) {
        crashReportingLocallyEnabled = value
    }

    override fun isCrashReportingEnabled(): Boolean =
        crashReportingLocallyEnabled and isCrashReportingAvailable

    override fun isNonFatalReportingEnabled(): Boolean =
        isNonFatalReportingAvailable and isCrashReportingEnabled()

    override fun getIgnoreNonFatalList(): List<IgnoredNonFatal>? =
        ignoredNonFatals

    /**
     * Needs a non-empty list plus stored non-fatal availability; the local flag is not checked
     * here, so an empty or null list gives false even when reporting is enabled.
     */
    override fun isIgnoreNonFatalAvailable(): Boolean =
        ignoredNonFatals != null && ignoredNonFatals?.isEmpty() == false && isNonFatalReportingAvailable

    override fun setIgnoreNonFatalList(value: List<IgnoredNonFatal>?) {
        ignoredNonFatals = value
    }

}
