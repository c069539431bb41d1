// Stand-in for the absent host core library: a lazy value whose initializer runs again until it gives non-null.
package com.instabug.library.util

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T> nullRetryLazy(initializer: () -> T?): ReadOnlyProperty<Any?, T?> = object : ReadOnlyProperty<Any?, T?> {
    @Volatile
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        value ?: synchronized(this) { value ?: initializer().also { value = it } }
}
