/*
 * Thin logger over the shared log functions; logResult logs only a failed result, together with
 * its exception.
 */
package com.instabug.commons.logging

object InstabugLogger {
    fun log(message: String) = logDebug(message)

    fun logResult(result: Result<Unit>, message: String) {
        result.onFailure { logError(message, it) }
    }
}
