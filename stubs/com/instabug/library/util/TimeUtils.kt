// Stand-in for the absent host core library: the clock.
package com.instabug.library.util

object TimeUtils {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
