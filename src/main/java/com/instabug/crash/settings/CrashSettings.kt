/*
 * Keeps three timestamps in the crash preferences through delegated properties that default to 0,
 * behind one shared instance.
 */
package com.instabug.crash.settings

import com.instabug.commons.preferences.crashPref
import com.instabug.library.util.TimeUtils

/**
 * Request and rate-limit times of the crash reports, kept in the crash preferences.
 */
class CrashSettings private constructor() {
    var lastRequestStartedAt: Long by crashPref("crashes_last_request_started_at" to 0L)
    var lastCrashTime: Long by crashPref("crashes_last_crash_time" to 0L)
    private var rateLimitedUntil: Long by crashPref("crashes_rate_limited_until" to 0L)

    /**
     * False with the default 0; it also turns false once the current time reaches the stored end.
     */
    val isRateLimited: Boolean
        get() = TimeUtils.currentTimeMillis() < rateLimitedUntil

    /**
     * Requests are held back for [period] seconds from now.
     */
    fun setLimitedUntil(period: Int) {
        // Example: a period of 60 at time 1000 ms stores 61000. Multiplying by 1000L makes the
        // product a Long, so large periods cannot overflow Int.
        rateLimitedUntil = TimeUtils.currentTimeMillis() + period * 1000L
    }

    companion object {
        private val instance = CrashSettings()

        @JvmStatic
        fun getInstance(): CrashSettings = instance
    }
}
