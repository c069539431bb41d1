/*
 * Logging helpers that tag every line with one shared tag, and that turn a failed Result into a
 * non-fatal report without breaking the caller's call chain.
 */
package com.instabug.commons.logging

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

private const val TAG = "IBG-CR"

fun logVerbose(message: String) = InstabugSDKLogger.v(TAG, message)

fun logDebug(message: String) = InstabugSDKLogger.d(TAG, message)

fun logWarning(message: String) = InstabugSDKLogger.w(TAG, message)

/**
 * Uses the overload with a cause only when a throwable is given, so a plain message is logged
 * without one.
 */
fun logError(message: String, throwable: Throwable? = null) =
    throwable?.let { InstabugSDKLogger.e(TAG, message, it) } ?: InstabugSDKLogger.e(TAG, message)

/**
 * Reports a failure as a non-fatal (also logged when [withLog]) and returns the result unchanged.
 */
fun <T> Result<T>.runOrReportError(message: String, withLog: Boolean = false): Result<T> = onFailure {
    if (withLog) IBGDiagnostics.reportNonFatalAndLog(it, message, TAG) else IBGDiagnostics.reportNonFatal(it, message)
}

/**
 * Reports a failure, then replaces it with the fallback. For example, a failed parse with
 * returnValue false yields false, while a success returns its own value.
 */
fun <T> Result<T>.getOrReportError(returnValue: T, errorMessage: String, withLog: Boolean = false): T =
    runOrReportError(errorMessage, withLog).getOrElse { returnValue }
