package com.instabug.early_crash.configurations

import android.content.Context
import android.content.SharedPreferences

/**
 * The early crashes configurations persistence.
 *
 * @property context The application context.
 */
internal class EarlyCrashesConfigPersistence(private val context: Context?) {
    /**
     * The early crashes shared preferences instance.
     */
    private val sharedPreferences: SharedPreferences? by lazy {
        // With a null context there are no preferences: reads return false and writes are dropped.
        context?.getSharedPreferences(EARLY_CRASHES_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The editor of [sharedPreferences].
     */
    private val editor: SharedPreferences.Editor? by lazy {
        // One editor is created lazily and reused for every write.
        sharedPreferences?.edit()
    }

    /**
     * Set the current status of the early crash capture,
     * Enable or disable the early crashes capture.
     *
     * @param isEnabled the early crash capture status.
     */
    fun setEarlyCrashCaptureEnabled(isEnabled: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later read in this process sees the new value.
        editor?.putBoolean(EARLY_CRASHES_ENABLED, isEnabled)?.apply()
    }

    /**
     * Check if the early crash is enabled or disabled.
     *
     * @return True if early crash feature is available.
     */
    fun isEarlyCrashCaptureEnabled() = sharedPreferences?.getBoolean(
        EARLY_CRASHES_ENABLED, false
    ) ?: false

    /**
     * EARLY_CRASHES_ENABLED matches the JSON key read by EarlyCrashesConfigHandler.
     */
    companion object {
        /**
         * The file name that contains early crashes configurations.
         */
        const val EARLY_CRASHES_PREFERENCES_NAME = "instabug_crash_minimal"

        /**
         * The key of the early crash capture status.
         */
        const val EARLY_CRASHES_ENABLED = "an_crash_early_capture"
    }
}
