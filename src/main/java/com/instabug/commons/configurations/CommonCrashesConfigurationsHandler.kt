/*
 * Parses a fetched configuration string and, when it holds a "crashes" object with an "rsa" key,
 * stores that boolean as repro screenshot availability on the provider. Repro runtime calls are
 * forwarded to the injected delegate. Any parsing failure is caught and reported instead of
 * thrown.
 */
package com.instabug.commons.configurations

import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.preferences.PrefSpecs
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler
import org.json.JSONObject

internal class CommonCrashesConfigurationsHandler(
    private val configurationsProvider: ConfigurationsProvider,
    private val reproRuntimeStateHandlerDelegate: ReproRuntimeConfigurationsHandler
) : ConfigurationsHandler, ReproRuntimeConfigurationsHandler by reproRuntimeStateHandlerDelegate {

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null string or a missing "crashes" object ends the block with null, so nothing is
            // written and no error is reported.
            val crashes = JSONObject(configuration ?: return@runCatching null).optJSONObject("crashes")
                ?: return@runCatching null

            extractAndUpdateRSA(crashes)
            crashes
        }.runOrReportError("Error while parsing configurations")
    }

    /**
     * There is no stored configuration to migrate, so this does nothing.
     */
    override fun migrateCurrentConfiguration() = Unit

    /**
     * Writes the flag only when "rsa" is present.
     */
    private fun extractAndUpdateRSA(crashesObj: JSONObject) {
        crashesObj.takeIf { it.has("rsa") }
            ?.optBoolean(
                "rsa",
                PrefSpecs.reproAttachmentsAvailability.second
            )?.let { configurationsProvider.isReproScreenshotsAvailable = it }
    }
}
