/*
 * Holds one ignored non-fatal rule made of en, emRegex, appVersions and gs, and caches it as JSON
 * through the Cacheable pair toJson and fromJson. The setters are private, so after construction
 * the fields change only when fromJson overwrites all four together. The JSON keys em_regex and
 * app_versions map to emRegex and appVersions, and equals and hashCode both cover all four fields.
 */
package com.instabug.crash.models

import com.instabug.library.internal.storage.cache.Cacheable
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray
import org.json.JSONObject

class IgnoredNonFatal(
    en: String? = null,
    emRegex: String? = null,
    appVersions: List<String>? = null,
    gs: String? = null
) : Cacheable {
    var en: String? = en
        private set

    var emRegex: String? = emRegex
        private set
    var appVersions: List<String>? = appVersions
        private set

    var gs: String? = gs
        private set

    override fun toJson(): String {
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("en", en)
            jsonObject.put("em_regex", emRegex)
            // A null appVersions is written as an empty array, so fromJson reads it back as an
            // empty list, not as null.
            val array = appVersions?.let { JSONArray(it) } ?: JSONArray()
            jsonObject.put("app_versions", array)
            jsonObject.put("gs", gs)
            jsonObject.toString()
        } catch (e: Exception) {
            InstabugSDKLogger.e(
                "IBG-Core",
                "something went wrong while parsing ignored nonFatal json object"
            )
            // On failure the exception message, or "unknown error" when it has none, is returned
            // in place of JSON text.
            e.message ?: "unknown error"
        }
    }

    /**
     * Every path overwrites all four fields. Null input or any parse error leaves en, emRegex and
     * gs null and appVersions empty, and no earlier value is kept.
     */
    override fun fromJson(modelAsJson: String?) {
        modelAsJson?.run {
            try {
                val jsonObject = JSONObject(modelAsJson)
                en = jsonObject.optString("en", null)
                emRegex = jsonObject.optString("em_regex", null)
                gs = jsonObject.optString("gs", null)
                val versions = jsonObject.optJSONArray("app_versions")
                // With no app_versions array the list becomes empty; otherwise each element is
                // read by index with getString.
                appVersions =
                    versions?.let { jsonArray ->
                        (0 until jsonArray.length()).map {
                            jsonArray.getString(it)
                        }
                    } ?: emptyList()
            } catch (e: Exception) {
                en = null
                emRegex = null
                gs = null
                appVersions = emptyList()

                InstabugSDKLogger.e(
                    "IBG-Core",
                    "something went wrong while parsing ignored nonFatal from json object" + e.message
                )
            }
        } ?: run {
            en = null
            emRegex = null
            gs = null
            appVersions = emptyList()
        }
    }

    override fun toString(): String {
        return "IgnoredNonFatal(en=$en, emRegex=$emRegex, appVersions=$appVersions, gs=$gs)"
    }

    override fun hashCode(): Int {
        // Each partial sum is multiplied by 31 again for every later field. If only en hashes to
        // 1, the steps give 31, 961 and 29791, and gs then adds 0. When all fields are null the
        // hash is 0.
        var result = 31 * (en?.hashCode() ?: 0)
        result = 31 * (result + (emRegex?.hashCode() ?: 0))
        result = 31 * (result + (appVersions?.hashCode() ?: 0))
        result = result + (gs?.hashCode() ?: 0)
        return result
    }

    /**
     * Compares the same four fields that hashCode uses, so equal objects hash equally; a null
     * appVersions is not equal to an empty list.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is IgnoredNonFatal) {
            return false
        }
        if (en != other.en) {
            return false
        }
        if (emRegex != other.emRegex) {
            return false
        }
        if (appVersions != other.appVersions) {
            return false
        }
        if (gs != other.gs) {
            return false
        }
        return true
    }
}
