// Stand-in for the absent host core library: a spans cache directory that watchers must consent to before it is cleansed.
package com.instabug.library

interface WatchableSpansCacheDirectory : SpansCacheDirectory {
    fun addWatcher(watcherId: Int)

    fun removeWatcher(watcherId: Int)

    fun consentOnCleansing(watcherId: Int)
}
