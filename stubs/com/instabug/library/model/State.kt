// Stand-in for the absent host core library: the app and device state attached to a report, as JSON.
package com.instabug.library.model

import android.content.Context
import android.net.Uri
import android.os.Build
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.AppUtils
import com.instabug.library.util.DeviceStateProvider
import org.json.JSONObject
import java.io.File
import java.io.Serializable

class State : Serializable {
    var sessionId: String? = null
    var appVersion: String? = null
    var device: String? = null
    var sdkVersion: Int = 0
    var reportedAt: Long = 0L
    var appStatus: String? = null
    var userEmail: String? = null

    /** JSON object text. */
    var userAttributes: String? = null
    var stateLogs: String? = null

    /** The repro steps (visual user steps) as JSON text. */
    var visualUserSteps: String? = null

    /** Every field as a key/value item (the keys of toJson); user attributes as a JSON object. */
    val earlyStateItems: List<StateItem<*>>
        get() = listOf(
            StateItem(KEY_SESSION_ID, sessionId),
            StateItem(KEY_APP_VERSION, appVersion),
            StateItem(KEY_DEVICE, device),
            StateItem(KEY_SDK_VERSION, sdkVersion),
            StateItem(KEY_REPORTED_AT, reportedAt),
            StateItem(KEY_APP_STATUS, appStatus),
            StateItem(KEY_EMAIL, userEmail),
            StateItem(KEY_USER_ATTRIBUTES, userAttributes?.let { runCatching { JSONObject(it) }.getOrNull() }),
            StateItem(KEY_STATE_LOGS, stateLogs),
            StateItem(KEY_VISUAL_USER_STEPS, visualUserSteps)
        )

    fun toJson(): String {
        val json = JSONObject()
        for (item in earlyStateItems) {
            val key = item.key
            val value = item.value
            if (key != null && value != null) json.put(key, value)
        }
        return json.toString()
    }

    fun setAppStatusToForeground() {
        appStatus = APP_STATUS_FOREGROUND
    }

    /** Takes the running session's id, when a session runs. */
    fun updateSessionIdFromLatestSession() {
        InstabugCore.getRunningSession()?.let { sessionId = it.id }
    }

    class StateItem<T>(val key: String?, val value: T?)

    /** Builds the state available before the SDK is built: no session. */
    class Builder(private val context: Context?) {
        fun buildEarlyState(): State? = context?.let { ctx ->
            getNonChangingState(ctx).apply {
                reportedAt = System.currentTimeMillis()
                appStatus = appStatusOf(ctx)
            }
        }
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_APP_VERSION = "app_version"
        private const val KEY_DEVICE = "device"
        private const val KEY_SDK_VERSION = "sdk_version"
        private const val KEY_REPORTED_AT = "reported_at"
        private const val KEY_APP_STATUS = "app_status"
        private const val KEY_EMAIL = "email"
        private const val KEY_USER_ATTRIBUTES = "user_attributes"
        private const val KEY_STATE_LOGS = "state_logs"
        private const val KEY_VISUAL_USER_STEPS = "visual_user_steps"
        private const val APP_STATUS_FOREGROUND = "foreground"
        private const val APP_STATUS_BACKGROUND = "background"

        fun fromJson(json: String): State {
            val obj = JSONObject(json)
            fun string(key: String): String? = if (obj.isNull(key)) null else obj.optString(key)
            return State().apply {
                sessionId = string(KEY_SESSION_ID)
                appVersion = string(KEY_APP_VERSION)
                device = string(KEY_DEVICE)
                sdkVersion = obj.optInt(KEY_SDK_VERSION, 0)
                reportedAt = obj.optLong(KEY_REPORTED_AT, 0L)
                appStatus = string(KEY_APP_STATUS)
                userEmail = string(KEY_EMAIL)
                userAttributes = string(KEY_USER_ATTRIBUTES)
                stateLogs = string(KEY_STATE_LOGS)
                visualUserSteps = string(KEY_VISUAL_USER_STEPS)
            }
        }

        /** The current state: device, app, running session and whether the app is in the foreground. */
        fun getState(context: Context): State = getNonChangingState(context).apply {
            sessionId = InstabugCore.getRunningSession()?.id
            reportedAt = System.currentTimeMillis()
            appStatus = appStatusOf(context)
        }

        /** Reads the state JSON from the file behind a file:// uri; null when there is none. */
        fun getState(context: Context, uri: Uri?): State? {
            val path = uri?.takeIf { it.scheme == "file" }?.path ?: return null
            return runCatching { fromJson(File(path).readText()) }.getOrNull()
        }

        /** Only what doesn't change while the app runs: app version, device and OS version. */
        fun getNonChangingState(context: Context): State = State().apply {
            appVersion = DeviceStateProvider.getAppVersion(context)
            device = "${Build.MANUFACTURER} ${Build.MODEL}"
            sdkVersion = Build.VERSION.SDK_INT
        }

        private fun appStatusOf(context: Context): String =
            if (AppUtils.isAppForeground(context)) APP_STATUS_FOREGROUND else APP_STATUS_BACKGROUND
    }
}
