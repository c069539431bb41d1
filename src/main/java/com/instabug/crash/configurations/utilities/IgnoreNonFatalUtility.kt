/*
 * Parses a configuration JSON string into the ignored non-fatals listed under "crashes" then
 * "ignored_non_fatals".
 */
package com.instabug.crash.configurations.utilities

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Returns an empty list when either key is missing, or null when parsing throws, so an empty
 * result and a failure stay distinct.
 */
internal fun handleIgnoreNonFatalJsonResponse(configuration: String): List<IgnoredNonFatal>? {
    return try {
        val jsonObject = JSONObject(configuration).optJSONObject("crashes")
        val ignoredCrashes = jsonObject?.optJSONArray("ignored_non_fatals")
        val ignoredTypes = ArrayList<IgnoredNonFatal>()
        ignoredCrashes?.let { ignoredNonFatalsArray ->
            ignoredNonFatalsArray.length().let {
                repeat(it) { index ->
                    val currentIgnoredNonFatalJSON = ignoredNonFatalsArray.optJSONObject(index)
                    // Array entries that are not JSON objects are skipped without stopping the
                    // parse.
                    currentIgnoredNonFatalJSON?.let {
                        val ignoredNonFatal = IgnoredNonFatal()
                        // Each entry is serialized back to text because fromJson takes a string.
                        ignoredNonFatal.fromJson(it.toString())
                        ignoredTypes.add(ignoredNonFatal)
                    }
                }
            }
        }
        ignoredTypes
    } catch (e: Exception) {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while parsing ignore non fatals response" + e.message
        )
        null
    }
}
