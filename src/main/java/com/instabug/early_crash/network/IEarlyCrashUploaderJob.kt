/*
 * Declares an operator invoke, so a job is started by calling it like a function.
 */
package com.instabug.early_crash.network

internal interface IEarlyCrashUploaderJob {
    operator fun invoke()
}
