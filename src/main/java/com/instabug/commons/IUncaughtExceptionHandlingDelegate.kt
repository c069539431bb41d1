/*
 * Called like a function with the parsed crash and a context that may be null.
 */
package com.instabug.commons

import android.content.Context
import com.instabug.commons.threading.CrashDetailsParser

/**
 * Handles one uncaught exception, already parsed, for the uncaught-exception handler.
 */
interface IUncaughtExceptionHandlingDelegate {
    operator fun invoke(parser: CrashDetailsParser, ctx: Context?)
}
