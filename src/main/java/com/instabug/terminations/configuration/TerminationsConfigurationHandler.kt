/*
 * Applies the crashes section of a features response to the terminations configuration provider.
 * It parses the JSON and updates availability and threshold only for the keys present. Any parse
 * error is caught and reported.
 */
package com.instabug.terminations.configuration

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

/**
 * Keeps "crashes" → "terminations" and "terminations_threshold"; a missing key keeps the stored
 * value, and a malformed response changes nothing.
 */
internal class TerminationsConfigurationHandler(
    private val configurationProvider: TerminationsConfigurationProvider
) : ConfigurationsHandler {

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration, or a response without a crashes object, returns early and
            // changes nothing.
            val crashes = JSONObject(configuration ?: return@runCatching).optJSONObject("crashes")
                ?: return@runCatching
            val isAvailable = if (crashes.has(AVAILABILITY_KEY)) crashes.getBoolean(AVAILABILITY_KEY) else null
            // getLong also accepts a numeric string and truncates a fraction, so 2500.7 becomes
            // 2500.
            val threshold = if (crashes.has(THRESHOLD_KEY)) crashes.getLong(THRESHOLD_KEY) else null
            // Both values are parsed before either is stored, so a malformed threshold also leaves
            // availability unchanged.
            isAvailable?.let { configurationProvider.isAvailable = it }
            threshold?.let { configurationProvider.threshold = it }
        }.runOrReportError("Error while parsing terminations configurations")
    }

    override fun migrateCurrentConfiguration() = Unit

    private companion object {
        const val AVAILABILITY_KEY = "terminations"
        const val THRESHOLD_KEY = "terminations_threshold"
    }
}
