/*
 * Reads and writes single preference values while tolerating a null SharedPreferences: reads fall
 * back to the given default, and the write does nothing.
 */
package com.instabug.commons.utils

import android.content.SharedPreferences

object SharedPreferencesUtils {
    /**
     * Returns defValue both for a null preferences and for an absent key, e.g. readBoolean(k,
     * true, null) gives true.
     */
    fun readBoolean(key: String, defValue: Boolean, preferences: SharedPreferences?): Boolean =
        preferences?.getBoolean(key, defValue) ?: defValue

    fun writeBoolean(key: String, value: Boolean, preferences: SharedPreferences?) {
        val editor = preferences?.edit()
        if (preferences != null && editor != null) {
            editor.putBoolean(key, value)
            // apply() updates memory at once and writes to disk asynchronously, without blocking
            // like commit().
            editor.apply()
        }
    }

    fun readLong(key: String, defValue: Long, preferences: SharedPreferences?): Long =
        preferences?.getLong(key, defValue) ?: defValue

    fun readFloat(key: String, defValue: Float, preferences: SharedPreferences?): Float =
        preferences?.getFloat(key, defValue) ?: defValue
}
