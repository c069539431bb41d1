// Stand-in for the absent host core library: a nullable property kept in SharedPreferences through a read/write strategy.
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Reads give null while no preferences are at hand; writes are committed at once.
 */
abstract class WeakPreferencesProperty<T>(
    private val key: String,
    private val strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) : ReadWriteProperty<Any?, T?> {

    /** The core's own "core_preferences" file of the app context; subclasses pick another file. */
    open fun getPreference(): SharedPreferences? =
        Instabug.getApplicationContext()?.let { CoreServiceLocator.getInstabugSharedPreferences(it, "core_preferences") }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        val prefs = getPreference() ?: return null
        return with(strategy) { prefs.get(key, null) }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        val editor = getPreference()?.edit() ?: return
        with(strategy) { editor.put(key, value) }.commit()
    }
}
