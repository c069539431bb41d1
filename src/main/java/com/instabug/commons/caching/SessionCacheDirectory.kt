/*
 * CrashesCacheDir implements it with folders under the app's files folder and integer watcher ids.
 */
package com.instabug.commons.caching

import java.io.File

/**
 * A folder per session: the running session's and those of earlier sessions. Features that read
 * the old folders watch them; the old folders are deleted once every watcher consents.
 */
interface SessionCacheDirectory {
    val currentSessionDirectory: File?
    val oldSessionsDirectories: List<File>

    fun addWatcher(watcherId: Int)

    fun removeWatcher(watcherId: Int)

    fun consentOnCleansing(watcherId: Int)
}
