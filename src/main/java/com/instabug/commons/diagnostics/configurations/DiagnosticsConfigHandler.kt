/*
 * Reads the diagnostics flag out of a features response and stores it in the shared provider; any
 * parsing failure is reported as a non-fatal instead of reaching the caller.
 */
package com.instabug.commons.diagnostics.configurations

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

/**
 * Keeps the "crashes" → "diagnostics" availability; a response without it keeps the stored one.
 */
internal class DiagnosticsConfigHandler(private val provider: DiagnosticsConfigProvider) : ConfigurationsHandler {

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration, or a response without a "crashes" object, returns early and
            // leaves the stored flag untouched.
            val crashes = JSONObject(configuration ?: return@runCatching).optJSONObject("crashes") ?: return@runCatching
            if (crashes.has("diagnostics")) provider.setDiagnosticsAvailable(crashes.getBoolean("diagnostics"))
        }.runOrReportError("Error while parsing diagnostics configurations")
    }

    override fun migrateCurrentConfiguration() = Unit
}
