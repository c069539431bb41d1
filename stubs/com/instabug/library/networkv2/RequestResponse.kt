// Stand-in for the absent host core library: a backend answer (HTTP code and body text).
package com.instabug.library.networkv2

class RequestResponse(val responseCode: Int, val responseBody: Any?)
