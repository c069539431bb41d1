/*
 * Declares the storage for early crash reports. Save takes the id as a Long, while every other
 * method uses it as a String. Only save and getMostRecent default to ExecutionMode.immediate; the
 * other methods need a mode.
 */
package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.ExecutionMode
import org.json.JSONObject

internal interface IEarlyCrashCacheHandler {
    fun save(id: Long, crashJson: JSONObject, execMode: ExecutionMode = ExecutionMode.immediate)

    fun getIds(execMode: ExecutionMode): List<String>

    fun get(id: String, execMode: ExecutionMode): JSONObject?

    fun getMostRecent(execMode: ExecutionMode = ExecutionMode.immediate): Pair<String, JSONObject>?

    fun delete(id: String, execMode: ExecutionMode)

    fun trim(limit: Int, execMode: ExecutionMode)

    fun clearAll(execMode: ExecutionMode)
}
