/*
 * Sends a crash report as one POST to "/crashes" and hands the caller the token parsed from the
 * answer. The body starts as the crash state's JSON, with the crash's own fields added on top. The
 * network callback is adapted to the caller's typed callback. One shared instance is reached
 * through getInstance.
 */
package com.instabug.crash.network

import com.instabug.crash.models.Crash
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import org.json.JSONObject
import java.io.IOException

/**
 * Sends crash reports to the backend, which answers each with the crash's token ("id").
 */
class CrashesService private constructor(private val networkManager: NetworkManager) {

    /**
     * Sends the crash on the calling thread; the callback gets the token, or the failure.
     */
    fun reportCrash(crash: Crash, callback: Request.Callbacks<String?, Throwable>, checkConnectivity: Boolean) {
        // A null state starts from an empty object; org.json's put with a null value removes the
        // key, so a crash without a message sends no "title".
        val body = JSONObject(crash.state?.toJson() ?: "{}")
            .put("id", crash.id)
            .put("title", crash.crashMessage)
            .put("threads_details", crash.threadsDetails)
            .put("handled", crash.isHandled)
        val request = Request.Builder()
            .endpoint("/crashes")
            .method("POST")
            .setRequestBodyJsonObject(body)
            .build()
        networkManager.doRequestOnSameThread(1, request, checkConnectivity, object : Request.Callbacks<RequestResponse?, Throwable?> {
            override fun onSucceeded(response: RequestResponse?) {
                // A body that is not a String yields a null token; a JSON body without "id" yields
                // an empty string, because optString defaults to "".
                callback.onSucceeded((response?.responseBody as? String)?.let { JSONObject(it).optString("id") })
            }

            override fun onFailed(error: Throwable?) {
                // The caller always gets a non-null Throwable: a null error becomes an
                // IOException.
                callback.onFailed(error ?: IOException("Crash report failed"))
            }
        })
    }

    companion object {
        private val instance = CrashesService(NetworkManager())

        @JvmStatic
        fun getInstance(): CrashesService = instance
    }
}
