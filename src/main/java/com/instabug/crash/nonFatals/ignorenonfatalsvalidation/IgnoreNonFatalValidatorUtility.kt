package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.Instabug
import com.instabug.library.util.DeviceStateProvider
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Validating the non fatal message to determine if it should be ignored based on the provided Message Regex.
 *
 * Returns true :if no regex is provided or the non fatal message matches it.
 * Return false :if the message doesn't match or extracting it failed.
 */
fun IgnoredNonFatal.validateMessageWithEmRegex(throwable: JSONObject): Boolean {
    var error = false
    return try {
        // The nested "error.message" is read first. If it is empty or missing, the top-level
        // "e_message" is used. optString gives "" for a missing key.
        var message = throwable.optJSONObject("error")?.optString("message") ?: ""
        if (message.isEmpty()) {
            error = true
        }
        message = if (error) {
            throwable.optString("e_message")
        } else {
            message
        }

        if (!emRegex.isNullOrEmpty()) {
            NonFatalMessageRegexValidator.matchIgnoreNonFatalRegexWithActualMessage(emRegex!!, message)
        } else {
            true
        }
    } catch (e: Throwable) {
        InstabugSDKLogger.e("IBG-CR", "something went wrong while extracting message: ${e.message}")
        false
    }
}

/**
 * Validating the non fatal exception name to determine if it should be ignored based on the provided Name.
 *
 * @return true: if no name is provided or the non fatal exception name equals it. False: otherwise.
 */
fun IgnoredNonFatal.validateExceptionName(throwable: JSONObject): Boolean {
    var error = false
    return try {
        // Same fallback as the message: nested "error.name" first, then top-level "e_name". The
        // match against en is exact and case-sensitive.
        var name = throwable.optJSONObject("error")?.optString("name") ?: ""
        if (name.isEmpty()) {
            error = true
        }
        if (error) {
            name = throwable.optString("e_name")
        }
        if (!en.isNullOrEmpty()) {
            en == name
        } else {
            true
        }
    } catch (e: Throwable) {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while extracting exception name: ${e.message}"
        )
        false
    }
}

/**
 *  Validating if the non fatal is detected with one of the provided versions
 *
 * Return true: if no app versions are provided or one of them equals [DeviceStateProvider.getAppVersion].
 * Return false:  otherwise
 */
fun IgnoredNonFatal.validateAppVersion(): Boolean {
    val version = DeviceStateProvider.getAppVersion(Instabug.getApplicationContext())
    return if (appVersions.isNullOrEmpty()) {
        true
    } else {
        // A rule that lists versions rejects every app version not exactly equal to one of them.
        appVersions!!.find { it == version } != null
    }
}

/**
 * A rule without gs accepts any fingerprint. With gs set, a null fingerprint fails. Fingerprints
 * shorter than 40 must equal gs; longer ones only need to contain it. optInt gives 0 for a missing
 * "length", so that case needs an exact match.
 */
fun IgnoredNonFatal.validateFingerPrint(fingerPrint: JSONObject?): Boolean {
    val fingerPrintLength = fingerPrint?.optInt("length")
    val fingerPrintOriginal = fingerPrint?.optString("original")

    return if (!gs.isNullOrEmpty()) {
        // fingerPrintLength is null only when fingerPrint itself is null.
        if (fingerPrintLength != null) {
            // Short fingerprints must match exactly, longer ones only need to contain the rule's value
            if (fingerPrintLength < 40) {
                gs == fingerPrintOriginal
            } else {
                fingerPrintOriginal?.contains(gs!!)
                    ?: false
            }
        } else {
            false
        }
    } else {
        true
    }
}

/**
 * A rule is usable if it sets gs, en, emRegex or at least one non-blank app version. For example,
 * appVersions = [" "] alone makes the rule unusable.
 */
fun IgnoredNonFatal.hasValidData(): Boolean {
    return !(gs.isNullOrBlank() &&
            en.isNullOrBlank() &&
            emRegex.isNullOrBlank() &&
            (appVersions.isNullOrEmpty() ||
            appVersions?.any { !it.isBlank() } == false))
}
