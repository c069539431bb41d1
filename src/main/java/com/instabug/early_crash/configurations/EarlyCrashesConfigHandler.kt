package com.instabug.early_crash.configurations

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

/**
 * Early Crashes Configuration Handler
 *
 * @property configProvider The provider for early crashes configurations.
 */
internal class EarlyCrashesConfigHandler(
    private val configProvider: IEarlyCrashesConfigProvider
) : ConfigurationsHandler {
    /**
     * Handle the early crashes configurations.
     *
     * @param configuration The early crashes configurations.
     */
    override fun handleConfiguration(configuration: String?) {
        // Malformed JSON throws from JSONObject; runCatching keeps that from escaping and reports
        // it, leaving the stored flag unchanged.
        runCatching {
            // A null configuration writes nothing, so the previous value stays; a payload without
            // the key stores false.
            configuration?.let {
                val parsedFromJson =
                    JSONObject(configuration).optBoolean("an_crash_early_capture", false)
                configProvider.setEarlyCrashesAvailable(parsedFromJson)
                parsedFromJson
            }
        }.runOrReportError("Error while parsing early crashes config")
    }

    /**
     * Migrate the current configuration.
     * Note: Early crashes config handler doesn't need to migrate configuration.
     */
    override fun migrateCurrentConfiguration() = Unit
}
