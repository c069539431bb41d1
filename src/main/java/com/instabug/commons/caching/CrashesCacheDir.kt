/*
 * Keeps one folder per session under the app's files folder and cleans up the folders of ended
 * sessions. The running session's folder is made on first access, together with its starter file,
 * and every other folder counts as old. Watchers and consents share one lock with the getter. The
 * old folders are deleted only when the consents cover all watchers.
 */
package com.instabug.commons.caching

import android.content.Context
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.TimeUtils
import java.io.File

/**
 * Session folders under "<files>/crashes", each named by its session id and holding a starter file
 * "<start time>-sst" written when the folder is made.
 */
internal class CrashesCacheDir(private val ctxGetter: () -> Context?) : SessionCacheDirectory {

    private val watchers = mutableSetOf<Int>()
    private val consents = mutableSetOf<Int>()

    private val rootDirectory: File?
        get() = ctxGetter()?.filesDir?.let { File(it, "crashes") }

    /**
     * Null when there is no context or no running session; e.g. a folder made at 12345 ms gets the
     * starter file "12345-sst".
     */
    override val currentSessionDirectory: File?
        @Synchronized get() {
            val sessionId = InstabugCore.getRunningSession()?.id ?: return null
            val dir = rootDirectory?.let { File(it, sessionId) } ?: return null
            if (!dir.exists()) {
                dir.mkdirs()
                File(dir, "${TimeUtils.currentTimeMillis()}$STARTER_SUFFIX").createNewFile()
            }
            return dir
        }

    override val oldSessionsDirectories: List<File>
        get() {
            val currentSessionId = InstabugCore.getRunningSession()?.id
            // With no running session, every folder counts as old.
            return rootDirectory?.listFiles { f -> f.isDirectory && f.name != currentSessionId }?.toList().orEmpty()
        }

    @Synchronized
    override fun addWatcher(watcherId: Int) {
        watchers += watcherId
    }

    @Synchronized
    override fun removeWatcher(watcherId: Int) {
        watchers -= watcherId
        // The consent is dropped too, so a watcher that is added again must consent anew.
        consents -= watcherId
    }

    /**
     * The old folders are deleted when every watcher has consented since the last cleansing.
     */
    @Synchronized
    override fun consentOnCleansing(watcherId: Int) {
        consents += watcherId
        // With no watchers added, the first consent deletes at once; consents from ids never added
        // also count.
        if (consents.containsAll(watchers)) {
            oldSessionsDirectories.forEach { it.deleteRecursively() }
            consents.clear()
        }
    }

    companion object {
        private const val STARTER_SUFFIX = "-sst"

        fun getSessionStarterFile(dir: File): File? =
            dir.listFiles { f -> f.name.endsWith(STARTER_SUFFIX) }?.firstOrNull()
    }
}
