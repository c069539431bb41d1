// Stand-in for the absent host core library: how a value of any type is read from and written to SharedPreferences.
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences

object ReadWriteStrategyPreferenceProperty {
    interface ReadWriteStrategy<T> {
        fun SharedPreferences.get(key: String, default: T?): T?

        fun SharedPreferences.Editor.put(key: String, value: T?): SharedPreferences.Editor
    }
}
