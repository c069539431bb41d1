// Stand-in for the absent host core library: gives the core's shared preferences, repro screenshots dir and hub data watcher.
package com.instabug.library.internal.servicelocator

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.logscollection.DataWatcher
import java.io.File

object CoreServiceLocator {
    private val reproScreenshotsCacheDir = ReproScreenshotsCacheDir()
    private val hubDataWatcher = Watchers()

    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getReproScreenshotsCacheDir(): WatchableSpansCacheDirectory = reproScreenshotsCacheDir

    fun getHubDataWatcher(): DataWatcher = hubDataWatcher

    /**
     * Keeps who watches the data and who consented to cleansing it. Once every watcher has
     * consented, a cleansing round is done and the consents start over. (This stand-in records
     * the round only; it deletes no files.)
     */
    private open class Watchers : DataWatcher {
        private val watchers = mutableSetOf<Int>()
        private val consents = mutableSetOf<Int>()

        @Synchronized
        override fun addWatcher(watcherId: Int) {
            watchers.add(watcherId)
        }

        @Synchronized
        override fun removeWatcher(watcherId: Int) {
            watchers.remove(watcherId)
            consents.remove(watcherId)
        }

        @Synchronized
        override fun consentOnCleansing(watcherId: Int) {
            if (watcherId in watchers) consents.add(watcherId)
            if (consents.containsAll(watchers)) consents.clear()
        }
    }

    /** Repro screenshots of each session under <filesDir>/repro_screenshots/<session id>. */
    private class ReproScreenshotsCacheDir : Watchers(), WatchableSpansCacheDirectory {
        override fun getSpanDirectory(spanId: String): File? =
            Instabug.getApplicationContext()?.let { File(it.filesDir, "repro_screenshots/$spanId") }
    }
}
