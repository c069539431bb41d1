/*
 * Serializes a list of IgnoredNonFatal entries into a JSON array string in preferences and parses
 * it back, with each element going through its own toJson and fromJson. Errors on either side are
 * logged under IBG-CR and absorbed rather than thrown.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray
import org.json.JSONObject

internal class IgnoredNonFatalListReadWriteStrategy : ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<List<IgnoredNonFatal>> {
    /**
     * Returns default when the key is missing or when any element fails to parse, so one malformed
     * element discards the whole list instead of yielding a partial one.
     */
    override fun SharedPreferences.get(key: String, default: List<IgnoredNonFatal>?): List<IgnoredNonFatal>? = runCatching {
        val value = getString(key, null)
        when {
            value != null -> {
                val jsonArray = JSONArray(value)
                val ignoredNonFatals = mutableListOf<IgnoredNonFatal>()

                for (index in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(index)
                    // fromJson takes a string, so each element object is serialized back to text
                    // before it is parsed.
                    val ignoredNonFatal = IgnoredNonFatal().apply {
                        fromJson(item.toString())
                    }
                    ignoredNonFatals.add(ignoredNonFatal)
                }

                ignoredNonFatals
            }
            else -> {
                default
            }
        }
    }.onFailure {
        InstabugSDKLogger.e("IBG-CR", "something went wrong while getting the response from sharedpref" + it.message)
    }.getOrDefault(default)

    /**
     * A null list stores a null string, which Android treats as removing the key. On failure the
     * editor comes back without this key written, so the key keeps its previous value.
     */
    override fun SharedPreferences.Editor.put(key: String, value: List<IgnoredNonFatal>?): SharedPreferences.Editor = runCatching {
        if (value == null) {
            putString(key, null)
        }
        if (value != null) {
            val jsonArray = JSONArray()
            value.forEach {
                jsonArray.put(JSONObject(it.toJson()))
            }
            putString(key, jsonArray.toString())
        }
        this
    }.onFailure {
        InstabugSDKLogger.e("IBG-CR", "something went wrong while putting the response from sharedpref" + it.message)
    }.getOrDefault(this)
}
