/*
 * Adds fatal-hang switches and a threshold to the repro configuration contract.
 */
package com.instabug.fatalhangs.configuration

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

internal interface FatalHangsConfigurationProvider : ReproConfigurationsProvider {
    /** Crash reporting is enabled and the server made fatal hangs available. */
    val isFatalHangsEnabled: Boolean

    /** The server's switch ("crashes.fatal_hangs"), kept in the crash preferences. */
    var isFatalHangsAvailable: Boolean

    /** How long, in ms, the main thread must stay blocked to be a fatal hang. */
    val fatalHangsSensitivity: Long

    /**
     * Writable SDK-side repro switches; the configuration handler sets them from a repro mode.
     */
    var isReproStepsEnabledSDK: Boolean
    var isReproScreenShotsEnabledSDK: Boolean
}
