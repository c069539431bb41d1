/*
 * Converts ANR and crash records into CrashMetadata by parsing their stored JSON for error details
 * and mapping incident types to display labels. Both paths use the same JSON helpers and flag
 * rate-limited records from the server token prefix.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.Anr
import com.instabug.commons.models.Incident
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.commons.utils.toUserAttributesMap
import com.instabug.crash.models.Crash
import com.instabug.crash.models.CrashMetadata
import org.json.JSONObject

internal class CrashMetadataMapperImpl : CrashMetadataMapper {
    override fun toMetadata(anr: Anr): CrashMetadata {
        // Falls back to a default message when the main thread data has no usable exception
        val exception = anr.mainThreadData?.let(::JSONObject)?.getError()?.getException()
            ?.takeUnless { it.isBlank() }
            ?: "Application Not Responding for at least 5000 ms."
        // Only an app status exactly equal to "foreground" yields ANR, while a missing state or
        // any other status yields BG_ANR.
        val type = if (anr.state?.appStatus == "foreground") Incident.Type.ANR else Incident.Type.BG_ANR
        return CrashMetadata(
            anr.temporaryServerToken,
            "ANRError",
            type.getMetaDataType(),
            exception,
            anr.state?.toUserAttributesMap(),
            hasRateLimitedPrefix(anr.temporaryServerToken)
        )
    }

    override fun toMetadata(crash: Crash): CrashMetadata {
        val temporaryServerToken = crash.temporaryServerToken.toString()
        // A null crash message gives a null error, so the name becomes empty and the message null.
        val error = crash.crashMessage?.let(::JSONObject)?.getError()
        return CrashMetadata(
            temporaryServerToken,
            error?.getName().orEmpty(),
            crash.type.getMetaDataType(),
            error?.getMessage(),
            crash.state?.toUserAttributesMap(),
            hasRateLimitedPrefix(temporaryServerToken)
        )
    }

    private fun JSONObject.getError() = optJSONObject("error")

    private fun JSONObject.getMessage() = optString("message")

    private fun JSONObject.getName() = optString("name")

    private fun JSONObject.getException() = optString("exception")

    /**
     * Fatal and non-fatal crashes get readable labels, while every other type, such as ANR, uses
     * its enum name.
     */
    private fun Incident.Type.getMetaDataType(): String = when (this) {
        Incident.Type.NonFatalCrash -> "Non-Fatal"
        Incident.Type.FatalCrash -> "Crash"
        else -> name
    }
}
