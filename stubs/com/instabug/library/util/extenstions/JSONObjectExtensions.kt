// Stand-in for the absent host core library: turns a JSONObject into a Map (nested objects to maps, arrays to lists).
package com.instabug.library.util.extenstions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { plain(opt(it)) }

private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
    else -> value
}
