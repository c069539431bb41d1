/*
 * Turns runtime repro modes into the non-fatals switches on the shared provider from
 * CrashesServiceLocator.
 */
package com.instabug.crash.configurations

import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

internal class NonFatalsReproConfigurationHandler : ReproRuntimeConfigurationsHandler {
    override fun handle(modesMap: Map<Int, Int>) {
        val reproNonFatalMode = modesMap[NON_FATAL_ROLLOUT_PROXY_AUTH]

        // a missing mode leaves the current repro state unchanged
        if (reproNonFatalMode != null) {
            val nonFatalsConfigurationsProvider = CrashesServiceLocator.nonFatalsConfigurationsProvider
            // Mode 0 turns both switches off, mode 1 enables steps only, and mode 2 or higher
            // enables steps and screenshots.
            nonFatalsConfigurationsProvider.setReproStepsEnabledSDK(reproNonFatalMode > REPRO_DISABLED)
            nonFatalsConfigurationsProvider.setReproScreenShotsEnabledSDK(
                reproNonFatalMode > REPRO_CONTROLLED
            )
        }
    }

    private val NON_FATAL_ROLLOUT_PROXY_AUTH = 6
    private val REPRO_DISABLED = 0
    private val REPRO_CONTROLLED = 1
}
