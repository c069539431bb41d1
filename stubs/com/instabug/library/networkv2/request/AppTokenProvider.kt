// Stand-in for the absent host core library: gives the app token a request is sent with.
package com.instabug.library.networkv2.request

interface AppTokenProvider {
    fun getAppToken(): String
}
