/*
 * Applies the server's "crashes" switches and repro modes to the crash configuration providers.
 * handleConfiguration parses the features response and writes each key it finds to the provider,
 * which is fetched from the locator on every access. handle looks up the mode stored under the
 * commons provider's proxy id and sets its steps and screenshots switches. Parsing failures are
 * reported, not thrown.
 */
package com.instabug.crash.configurations

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.configurations.utilities.handleIgnoreNonFatalJsonResponse
import com.instabug.crash.di.CrashesServiceLocator
import org.json.JSONObject

/**
 * Applies the "crashes" switches of the features response; a switch the response lacks keeps its
 * stored value.
 */
internal class CrashConfigurationHandlerImpl : ConfigurationsHandler {

    /**
     * Fetched through the locator on every use rather than held, so a provider replaced in the
     * locator is picked up.
     */
    private val provider: CrashConfigurationProvider
        get() = CrashesServiceLocator.crashConfigurationProvider

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration or a response without a "crashes" object leaves every switch
            // unchanged.
            val crashes = JSONObject(configuration ?: return@runCatching).optJSONObject("crashes") ?: return@runCatching
            // Keys are applied in this order; if one value throws, the switches set before it stay
            // applied and the rest are skipped.
            crashes.ifHas("crash_reporting") { provider.isCrashReportingAvailable = it }
            crashes.ifHas("non_fatals") { provider.setNonFatalReportingAvailable(it) }
            crashes.ifHas("metadata_callback") { provider.isCrashMetaDataCallbackEnabled = it }
            crashes.ifHas("metadata_immediate_sync") { provider.isMetadataImmediateSyncAvailable = it }
            if (crashes.has("ignored_non_fatals")) {
                // Only the presence of the key is checked here; the rules are parsed from the
                // whole configuration string.
                provider.setIgnoreNonFatalList(handleIgnoreNonFatalJsonResponse(configuration))
            }
        }.runOrReportError("Error while parsing crashes configurations")
    }

    override fun migrateCurrentConfiguration() = Unit

    /**
     * Fatal crashes' repro mode: 0 or below off, 1 steps, 2 or above steps and screenshots.
     */
    override fun handle(modesMap: Map<Int, Int>) {
        val reproProvider = CommonsLocator.getConfigurationsProvider()
        // When the map has no entry for the proxy id, both switches keep their current values.
        modesMap[reproProvider.reproProxyAuthId]?.let { mode ->
            reproProvider.isReproStepsEnabledSDK = mode > 0
            reproProvider.isReproScreenShotsEnabledSDK = mode > 1
        }
    }

    private fun JSONObject.ifHas(key: String, apply: (Boolean) -> Unit) {
        // getBoolean accepts a boolean or the strings "true"/"false" and throws otherwise; the
        // caller's runCatching reports the failure.
        if (has(key)) apply(getBoolean(key))
    }
}
