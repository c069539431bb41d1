// Stand-in for the absent host core library: a model that turns into JSON text and back.
package com.instabug.library.internal.storage.cache

interface Cacheable {
    fun toJson(): String

    fun fromJson(modelAsJson: String?)
}
