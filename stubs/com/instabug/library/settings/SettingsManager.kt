// Stand-in for the absent host core library: keeps the core's settings in memory.
package com.instabug.library.settings

import com.instabug.library.model.Report

class SettingsManager private constructor() {
    @Volatile
    var appToken: String? = null

    /** The backend's base URL that NetworkManager sends to. */
    @Volatile
    var baseUrl: String? = null

    @Volatile
    var isAutoScreenRecordingEnabled: Boolean = false

    @Volatile
    var onReportCreatedListener: OnReportCreatedListener? = null

    @Volatile
    var reproConfigurations: ReproConfigurations? = null

    @Volatile
    private var crashedSession: Boolean = false

    fun getEarlyAppToken(): String? = appToken

    fun setCrashedSession(crashed: Boolean) {
        crashedSession = crashed
    }

    fun isCrashedSession(): Boolean = crashedSession

    companion object {
        private val instance = SettingsManager()

        fun getInstance(): SettingsManager = instance
    }
}
