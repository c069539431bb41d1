/*
 * Applies the features response and repro modes to the fatal hangs configuration provider.
 * handleConfiguration writes only the availability switch. handle writes both repro SDK switches
 * from the mode stored under the provider's proxy id. The provider is fetched from the locator on
 * every use.
 */
package com.instabug.fatalhangs.configuration

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import org.json.JSONObject

internal class FatalHangsConfigurationHandlerImpl : ConfigurationsHandler {

    private val provider: FatalHangsConfigurationProvider
        get() = FatalHangsServiceLocator.getFatalHangsConfigurationProvider()

    /**
     * Stores "crashes" → "fatal_hangs" when present; a missing key keeps the stored value, and a
     * malformed response or value is reported and changes nothing.
     */
    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration, or a response without a "crashes" object, returns with nothing
            // changed.
            val crashes = configuration?.let { JSONObject(it) }?.optJSONObject("crashes") ?: return@runCatching
            if (crashes.has(KEY_FATAL_HANGS)) {
                provider.isFatalHangsAvailable = crashes.getBoolean(KEY_FATAL_HANGS)
            }
        }.runOrReportError("Couldn't parse fatal hangs configuration")
    }

    override fun migrateCurrentConfiguration() = Unit

    /**
     * Mode 0 turns repro off, 1 allows steps, 2 steps and screenshots; no mode keeps the switches.
     */
    override fun handle(modesMap: Map<Int, Int>) {
        // Example: mode 1 sets steps on (1 > 0) and screenshots off (1 > 1 fails); modes below 0
        // act as 0, and modes above 2 act as 2.
        val mode = modesMap[provider.reproProxyAuthId] ?: return
        provider.isReproStepsEnabledSDK = mode > REPRO_DISABLED
        provider.isReproScreenShotsEnabledSDK = mode > REPRO_STEPS_ONLY
    }

    private companion object {
        const val KEY_FATAL_HANGS = "fatal_hangs"
        const val REPRO_DISABLED = 0
        const val REPRO_STEPS_ONLY = 1
    }
}
