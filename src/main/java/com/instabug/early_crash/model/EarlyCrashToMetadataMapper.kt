/*
 * Builds crash metadata from a sent report and the server's response to it. The response body's id
 * becomes the crash token, and without one the result is null. The error name and message come
 * from a JSON error object stored as text under title. User attribute values are turned into
 * strings. A failure inside the mapping goes to getOrReportError with null as its default.
 */
package com.instabug.early_crash.model

import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.crash.models.CrashMetadata
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

class EarlyCrashToMetadataMapper : Mapper<Pair<JSONObject, RequestResponse?>, CrashMetadata?> {
    /**
     * A body that is not a String gives null. A String that is not valid JSON throws, and map's
     * runCatching catches that.
     */
    private fun RequestResponse.getTemporaryToken(): String? =
        (responseBody as? String)?.let {
            JSONObject(it).getNullableString("id")
        }

    /**
     * The title value is parsed as JSON itself. If title is missing or has no error object, the
     * result is null. If it is not valid JSON, the exception reaches map's runCatching and fails
     * the whole mapping.
     */
    private fun JSONObject.getError(): JSONObject? =
        getNullableString("title")?.let {
            JSONObject(it).optJSONObject("error")
        }

    private fun JSONObject.getDescription(): String? =
        getNullableString("message")

    private fun JSONObject.getName(): String? =
        getNullableString("name")

    private fun JSONObject.getUserAttributes(): Map<String, String>? =
        optJSONObject("user_attributes")?.toMap()?.entries?.associate {
            it.key to it.value.toString()
        }

    /**
     * Turns the exception that getString throws for a missing key into null.
     */
    private fun JSONObject.getNullableString(key: String): String? = runCatching {
        getString(key)
    }.getOrNull()

    override fun map(from: Pair<JSONObject, RequestResponse?>): CrashMetadata? =
        runCatching {
            // This non-local return leaves map with null directly, so a missing token is not
            // passed to the failure reporting.
            val temporaryToken = from.second?.getTemporaryToken() ?: return null

            val error = from.first.getError()
            val description = error?.getDescription()
            // A missing name falls back to an empty message, while a missing description stays
            // null.
            val name = error?.getName() ?: ""
            val userAttributes = from.first.getUserAttributes()
            val isTemporaryServerToken = temporaryToken.hasRateLimitedPrefix()

            CrashMetadata(
                crashToken = temporaryToken,
                message = name,
                classCrash = "Crash",
                codeLine = description,
                userAttributes = userAttributes,
                isTemporaryServerToken = isTemporaryServerToken
            )
        }.getOrReportError(null, "Failed to map EarlyCrash to CrashMetadata", true)
}
