/*
 * Locates and manages the termination snapshot files. Each session folder holds a terminations
 * folder with the current snapshot file and possibly an old one. Save writes into the running
 * session's folder, taken from the crashes cache. The companion's helpers work on any session
 * folder, as migration and the captors need. Reading prefers the current file and falls back to
 * the old one.
 */
package com.instabug.terminations.cache

import android.content.Context
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.snapshot.readSerializableAsAny
import com.instabug.commons.snapshot.rename
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.terminations.TerminationSnapshot
import java.io.File

/**
 * The "terminations" folder of the running session, holding its latest termination snapshot.
 */
internal class TerminationsCacheDir(private val crashesCacheDir: SessionCacheDirectory) : FileCacheDirectory {

    /**
     * Null while no session is running, which makes save do nothing.
     */
    override fun getFileDirectory(): File? = crashesCacheDir.currentSessionDirectory?.let(::getTerminationsDir)

    /**
     * Writes [snapshot] as the running session's current snapshot.
     */
    @Suppress("UNUSED_PARAMETER")
    fun save(ctx: Context, snapshot: TerminationSnapshot) {
        val dir = getFileDirectory() ?: return
        // Created on demand, since a session folder need not have one yet.
        dir.mkdirs()
        getTerminationSnapshotFile(dir).writeSerializable(snapshot)
    }

    companion object {
        private const val DIR_NAME = "terminations"
        private const val SNAPSHOT_FILE_NAME = "trm-snapshot"
        private const val OLD_SNAPSHOT_FILE_NAME = "trm-snapshot-old"

        fun getTerminationsDir(sessionDir: File): File = File(sessionDir, DIR_NAME)

        fun getTerminationSnapshotFile(dir: File): File = File(dir, SNAPSHOT_FILE_NAME)

        fun getOldTerminationSnapshotFile(dir: File?): File? = dir?.let { File(it, OLD_SNAPSHOT_FILE_NAME) }

        fun markSnapshotFileAsOld(file: File) {
            // The old name is the one readSnapshot falls back to when no current file exists.
            file.rename(OLD_SNAPSHOT_FILE_NAME)
        }

        /**
         * The latest snapshot in a terminations folder: the current one, else the old one left by
         * a capture that was cut short. Null when there is none or it can't be read.
         */
        fun readSnapshot(dir: File): Any? = runCatching {
            (getTerminationSnapshotFile(dir).takeIf(File::exists) ?: getOldTerminationSnapshotFile(dir)?.takeIf(File::exists))
                ?.readSerializableAsAny()
        }.getOrReportError(null, "Couldn't read termination snapshot")
    }
}
