// Stand-in for the absent host core library: a request to the backend (endpoint, method, token, JSON body).
package com.instabug.library.networkv2.request

import org.json.JSONObject

class Request private constructor(
    val endpoint: String,
    val method: String,
    val requestBody: JSONObject?,
    val tokenProvider: AppTokenProvider?
) {
    interface Callbacks<T, E> {
        fun onSucceeded(response: T)

        fun onFailed(error: E)
    }

    class Builder {
        private var endpoint: String = ""
        private var method: String = "GET"
        private var requestBody: JSONObject? = null
        private var tokenProvider: AppTokenProvider? = null

        fun endpoint(endpoint: String): Builder = apply { this.endpoint = endpoint }

        fun method(method: String): Builder = apply { this.method = method }

        fun tokenProvider(tokenProvider: AppTokenProvider): Builder = apply { this.tokenProvider = tokenProvider }

        fun setRequestBodyJsonObject(body: JSONObject): Builder = apply { this.requestBody = body }

        fun build(): Request = Request(endpoint, method, requestBody, tokenProvider)
    }
}
