// Stand-in for the absent host core library: a property kept in SharedPreferences (Boolean, Int, Long, Float or String).
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Reads give [defaultValue] while no preferences are at hand or nothing is stored; writes are
 * committed at once.
 */
abstract class PreferencesProperty<T>(
    private val key: String,
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    /** The core's own "core_preferences" file of the app context; subclasses pick another file. */
    open fun getPref(): SharedPreferences? =
        Instabug.getApplicationContext()?.let { CoreServiceLocator.getInstabugSharedPreferences(it, "core_preferences") }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val prefs = getPref() ?: return defaultValue
        if (!prefs.contains(key)) return defaultValue
        return when (val default = defaultValue) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            is String? -> prefs.getString(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = getPref()?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            null -> editor.remove(key)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
        editor.commit()
    }
}
