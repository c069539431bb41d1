/*
 * Declares the single entry point that sends the cached fatal hangs.
 */
package com.instabug.fatalhangs.sync

internal interface FatalHangsSyncManager {
    /** Sends every cached fatal hang, on the calling thread. */
    fun syncFatalHangs()
}
