// Stand-in for the absent host core library: data that watchers must consent to before it is cleansed.
package com.instabug.library.logscollection

interface DataWatcher {
    fun addWatcher(watcherId: Int)

    fun removeWatcher(watcherId: Int)

    fun consentOnCleansing(watcherId: Int)
}
