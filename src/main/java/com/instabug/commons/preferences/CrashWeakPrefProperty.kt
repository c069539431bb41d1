/*
 * Weak-preference counterpart of CrashPrefProperty: values pass through the supplied read-write
 * strategy and live in the crash preferences store, which can be null when no context exists yet.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.internal.sharedpreferences.WeakPreferencesProperty

internal class CrashWeakPrefProperty<T>(key: String, strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>) :
    WeakPreferencesProperty<T>(key, strategy) {

    override fun getPreference(): SharedPreferences? {
        return crashesPreferences
    }
}
