/*
 * Feeds the features response and the repro modes into the AnrConfigurationProvider, which is
 * fetched from AnrServiceLocator on every use.
 */
package com.instabug.anr.configuration

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

/**
 * Applies "crashes" → "anr" and "anr_v2" of the features response; a switch the response lacks
 * keeps its stored value.
 */
internal class AnrConfigurationHandlerImpl : ConfigurationsHandler {

    private val provider: AnrConfigurationProvider
        get() = AnrServiceLocator.anrConfigurationProvider

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration, or a response without a "crashes" object, changes nothing. A
            // non-boolean switch throws and is reported, and any switch set before it stays
            // applied.
            val crashes = JSONObject(configuration ?: return@runCatching).optJSONObject("crashes") ?: return@runCatching
            if (crashes.has("anr")) provider.setAnrAvailable(crashes.getBoolean("anr"))
            if (crashes.has("anr_v2")) provider.setAnrV2Available(crashes.getBoolean("anr_v2"))
        }.runOrReportError("Error while parsing ANR configurations")
    }

    override fun migrateCurrentConfiguration() = Unit

    /**
     * ANRs' repro mode: 0 or below off, 1 steps, 2 or above steps and screenshots.
     */
    override fun handle(modesMap: Map<Int, Int>) {
        // A modes map without the provider's own id leaves both repro settings unchanged.
        modesMap[provider.reproProxyAuthId]?.let { mode ->
            provider.setReproStepsEnabledSDK(mode > 0)
            provider.setReproScreenShotsEnabledSDK(mode > 1)
        }
    }
}
