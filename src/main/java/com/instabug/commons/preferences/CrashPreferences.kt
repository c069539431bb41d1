/*
 * Holds the lazily resolved crash SharedPreferences and small factories that build crash-scoped
 * preference properties, either from a key-default pair or from a key plus a read-write strategy.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.nullRetryLazy

/**
 * Evaluates to null whenever the application context is null; otherwise it opens the store named
 * instabug_crash.
 */
internal val crashesPreferences: SharedPreferences? by nullRetryLazy {
    Instabug.getApplicationContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(it, "instabug_crash")
    }
}

/**
 * The pair's first element becomes the key and its second the default, matching the shape of
 * PrefSpecs entries.
 */
internal fun <T> crashPref(keyValue: Pair<String, T>) = CrashPrefProperty(keyValue.first, keyValue.second)

internal fun <T> crashWeakPref(key: String, strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>) =
    CrashWeakPrefProperty(key, strategy)
