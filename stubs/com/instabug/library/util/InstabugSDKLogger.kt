// Stand-in for the absent host core library: the SDK's logger (Android log, plus the recent lines kept for state logs).
package com.instabug.library.util

import android.util.Log
import java.util.ArrayDeque

object InstabugSDKLogger {
    private const val KEPT_LINES = 200
    private val lines = ArrayDeque<String>()

    fun d(tag: String, message: String) {
        keep("D", tag, message)
        Log.d(tag, message)
    }

    fun v(tag: String, message: String) {
        keep("V", tag, message)
        Log.v(tag, message)
    }

    fun w(tag: String, message: String) {
        keep("W", tag, message)
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        keep("E", tag, message)
        Log.e(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        keep("E", tag, "$message: $throwable")
        Log.e(tag, message, throwable)
    }

    /** The last lines logged, oldest first (read by StateBuilder for state logs). */
    @Synchronized
    internal fun recentLines(): List<String> = lines.toList()

    @Synchronized
    private fun keep(level: String, tag: String, message: String) {
        if (lines.size == KEPT_LINES) lines.removeFirst()
        lines.addLast("${System.currentTimeMillis()} $level/$tag: $message")
    }
}
