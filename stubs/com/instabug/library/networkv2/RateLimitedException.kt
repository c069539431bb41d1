// Stand-in for the absent host core library: the backend answered "rate limited" for a period in seconds.
package com.instabug.library.networkv2

class RateLimitedException(val period: Int) : Exception("Rate limited for $period seconds")
