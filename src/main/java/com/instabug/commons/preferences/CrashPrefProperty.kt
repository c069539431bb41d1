/*
 * Binds a typed preference property with a key and default value to the crash preferences store by
 * overriding which SharedPreferences it reads.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class CrashPrefProperty<T>(key: String, defaultValue: T) : PreferencesProperty<T>(key, defaultValue) {

    override fun getPref(): SharedPreferences? {
        return crashesPreferences
    }
}
