/*
 * Declares getters and setters for the repro steps and screenshots switches that apply to
 * non-fatal reports.
 */
package com.instabug.crash.configurations

/**
 * Repro settings of non-fatals.
 */
internal interface NonFatalsConfigurationProvider {
    fun isReproStepsEnabled(): Boolean
    fun isReproScreenshotsEnabled(): Boolean
    fun isReproScreenshotsAvailable(): Boolean
    fun setReproScreenShotsEnabledSDK(value: Boolean)
    fun setReproStepsEnabledSDK(value: Boolean)
    fun setReproScreenshotsAvailable(value: Boolean)
}
