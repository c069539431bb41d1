// Stand-in for the absent host core library: formats a feature flag ({"key", "value"}) as an experiment entry.
package com.instabug.library.featuresflags

import org.json.JSONObject

object HelperMethods {
    /** "key:value", or just "key" when the flag has no value. */
    fun formatFeaturesFlagList(featureFlag: JSONObject): String {
        val key = featureFlag.getString("key")
        val value = featureFlag.optString("value", "")
        return if (value.isEmpty()) key else "$key:$value"
    }
}
