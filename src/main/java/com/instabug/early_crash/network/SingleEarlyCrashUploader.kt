/*
 * Generic over the result type T. cacheExecMode selects how the cache work is run, and
 * successHandler may be null.
 */
package com.instabug.early_crash.network

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject

/**
 * Uploads one cached early crash; the result (when there is one) applies the outcome to the cache.
 */
internal interface SingleEarlyCrashUploader<T> {
    operator fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): T?
}
