// Stand-in for the absent host core library: records the diagnostics events and non-fatals it is given.
package com.instabug.library.diagnostics

import com.instabug.library.util.InstabugSDKLogger
import java.util.Collections

object IBGDiagnostics {
    /** Events logged with logEventImmediately: key and count. */
    val loggedEvents: MutableList<Pair<String, Int>> = Collections.synchronizedList(mutableListOf())

    /** Non-fatals reported: throwable and message. */
    val nonFatals: MutableList<Pair<Throwable?, String>> = Collections.synchronizedList(mutableListOf())

    fun logEventImmediately(key: String, count: Int) {
        loggedEvents.add(key to count)
    }

    fun reportNonFatal(throwable: Throwable, message: String) {
        nonFatals.add(throwable to message)
    }

    fun reportNonFatalAndLog(throwable: Throwable?, message: String, tag: String) {
        nonFatals.add(throwable to message)
        if (throwable != null) InstabugSDKLogger.e(tag, message, throwable) else InstabugSDKLogger.e(tag, message)
    }
}
