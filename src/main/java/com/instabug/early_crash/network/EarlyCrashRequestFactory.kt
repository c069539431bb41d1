/*
 * Builds a POST request to /crashes whose body is the given report JSON. The app token comes from
 * the report's application_token, or else from the settings manager's early token. With neither,
 * an error is logged and no request is built. Before the body is attached, the ff entry is
 * rewritten according to the feature-flag reporting mode, which changes the caller's JSONObject in
 * place.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.featuresflags.HelperMethods
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.mappers.featuresFlagsAsJson
import com.instabug.library.networkv2.request.AppTokenProvider
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.json.JSONObject

internal class EarlyCrashRequestFactory(
    private val settingsManager: SettingsManager
) : ParameterizedFactory<Request, JSONObject> {

    /**
     * The report's own token wins. A report carrying application_token is sent under that token
     * even when settings hold a different early token.
     */
    private fun JSONObject.createTokenProvider(): AppTokenProvider? =
        (getNullableString("application_token") ?: settingsManager.getEarlyAppToken())
            ?.let { createTokenProvider(it) }
            ?: kotlin.run {
                logError("Early crash request factory cannot resolve Instabug SDK app token")
                null
            }

    private fun createTokenProvider(token: String): AppTokenProvider =
        object : AppTokenProvider {
            override fun getAppToken(): String = token
        }

    private fun JSONObject.getNullableString(key: String): String? = runCatching {
        getString(key)
    }.getOrNull()

    private fun JSONObject.updateFeatureFlags() {
        // Any failure here is swallowed. For example, a missing ff array in mode 1 leaves the body
        // as it was. Changes made before a failure stay in place.
        runCatching {
            val reportingMode = FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider().mode

            when (reportingMode) {
                // Feature flags are not reported.
                0 -> remove("ff")
                // Legacy format.
                1 -> {
                    val ff = getJSONArray("ff")
                    put("ff", featuresFlagsAsJson(ff))
                }

                // Feature flags are moved into the experiments list.
                2 -> {
                    // Missing arrays default to empty ones. Formatted flags are appended after any
                    // existing experiments, so 2 experiments and 3 flags give 5 entries, and ff is
                    // then dropped.
                    val ff = runCatching { getJSONArray("ff") }.getOrDefault(JSONArray())
                    val experiments =
                        runCatching { getJSONArray("experiments") }.getOrDefault(JSONArray())
                    for (i in 0 until ff.length()) {
                        experiments.put(HelperMethods.formatFeaturesFlagList(ff.getJSONObject(i)))
                    }
                    put("experiments", experiments)
                    remove("ff")
                }

                else -> {}
            }
        }
    }

    /**
     * updateFeatureFlags runs only once a token is found, so when no request is built the JSON is
     * left unchanged.
     */
    override fun create(type: JSONObject): Request? = type.createTokenProvider()?.let { tokenProvider ->
        type.updateFeatureFlags()
        Request.Builder()
            .endpoint("/crashes")
            .method("POST")
            .tokenProvider(tokenProvider)
            .setRequestBodyJsonObject(type)
            .build()
    }
}
