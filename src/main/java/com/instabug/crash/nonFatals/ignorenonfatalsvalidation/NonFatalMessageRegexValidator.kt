/*
 * Matches an ignore rule's regex against any part of a message: "timeout" matches "Read timeout
 * occurred".
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

object NonFatalMessageRegexValidator {
    /**
     * True when the regex finds a match in the message; an invalid regex throws.
     */
    fun matchIgnoreNonFatalRegexWithActualMessage(regex: String, message: String): Boolean =
        Regex(regex).containsMatchIn(message)
}
