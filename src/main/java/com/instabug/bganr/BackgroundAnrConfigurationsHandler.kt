/*
 * Reads the bg_anr flag from the crashes section of a features JSON response and stores it as the
 * provider's availability.
 */
package com.instabug.bganr

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class BackgroundAnrConfigurationsHandler(
    private val provider: IBackgroundAnrConfigurationsProvider
) : ConfigurationsHandler {

    override fun handleConfiguration(configuration: String?) {
        try {
            // A null configuration, a missing crashes object or a missing bg_anr key all leave
            // isAvailable unchanged. Only a present key overwrites it, and optBoolean gives false
            // for a value it cannot read as a boolean.
            configuration
                ?.let { JSONObject(it) }
                ?.optJSONObject(FEATURES_KEY_CRASHES)
                ?.takeIf { it.has(FEATURES_KEY_BG_ANR) }
                ?.run { provider.isAvailable = optBoolean(FEATURES_KEY_BG_ANR) }
        } catch (t: Throwable) {
            // Malformed JSON ends up here and is both reported and logged, so the exception does
            // not propagate.
            val message = "Something went wrong while parsing BG ANRs configurations from features response"

            InstabugCore.reportError(t, constructErrorMessage(message, t))
            InstabugSDKLogger.e(TAG, constructErrorMessage(message, t), t)
        }
    }

    override fun migrateCurrentConfiguration() {
        // no-op
    }

    internal companion object {
        private const val FEATURES_KEY_CRASHES = "crashes"
        private const val FEATURES_KEY_BG_ANR = "bg_anr"
        private const val TAG = "IBG-CR"
    }
}
