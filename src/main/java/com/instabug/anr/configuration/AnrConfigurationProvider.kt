/*
 * Declares the ANR settings contract: setters for the local and availability flags of ANR and ANR
 * V2, the combined isAnrEnabled and isAnrV2Enabled reads, a migration timestamp, and repro
 * screenshot and step switches layered on the repro provider contract.
 */
package com.instabug.anr.configuration

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

internal interface AnrConfigurationProvider : ReproConfigurationsProvider {
    fun setAnrLocallyEnabled(anrLocallyEnabled: Boolean)
    fun setAnrAvailable(isAnrAvailable: Boolean)
    var lastEarlyAnrMigrationMillis: Long
    fun setAnrV2Available(isAnrV2Available: Boolean)
    val isAnrEnabled: Boolean
    val isAnrV2Enabled: Boolean
    fun setReproScreenShotsEnabledSDK(isReproScreenShotsEnabledSDK: Boolean)
    fun setReproStepsEnabledSDK(isReproStepsEnabledSDK: Boolean)
    fun isReproScreenshotsAvailable(): Boolean
    fun setReproScreenshotsAvailable(isAvailable: Boolean)
}
