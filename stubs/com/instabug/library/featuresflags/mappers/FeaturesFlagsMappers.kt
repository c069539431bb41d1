// Stand-in for the absent host core library: maps the feature flags array to its legacy JSON form.
package com.instabug.library.featuresflags.mappers

import org.json.JSONArray
import org.json.JSONObject

/** Keeps each entry that has a "key", as {"key", "value"} (value only when present). */
fun featuresFlagsAsJson(featureFlags: JSONArray): JSONArray {
    val result = JSONArray()
    for (i in 0 until featureFlags.length()) {
        val flag = featureFlags.optJSONObject(i) ?: continue
        val key = flag.optString("key", "").takeIf { it.isNotEmpty() } ?: continue
        val entry = JSONObject().put("key", key)
        if (flag.has("value")) entry.put("value", flag.get("value"))
        result.put(entry)
    }
    return result
}
