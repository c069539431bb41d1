/*
 * A function interface, so it can be written as a lambda; the fingerprint may be null.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import org.json.JSONObject

/**
 * Decides whether a non-fatal, given its JSON and fingerprint, is ignored.
 */
fun interface IgnoreNonFatalValidator {
    fun isIgnored(throwable: JSONObject, fingerPrint: JSONObject?): Boolean
}
