/*
 * Locates the bg_anr folder inside a session directory and the trace files kept in it.
 * getFileDirectory resolves that folder under the current session but never creates it.
 * createTraceBaselineFile is the one helper that creates the folder and the baseline file. The
 * search helpers only match existing entries and return null when nothing is found.
 */
package com.instabug.bganr

import androidx.annotation.WorkerThread
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import java.io.File

internal class BackgroundAnrCacheDir(
    private val parentDir: SessionCacheDirectory
) : FileCacheDirectory {

    /**
     * Null when parentDir has no current session directory.
     */
    @WorkerThread
    override fun getFileDirectory(): File? =
        parentDir.currentSessionDirectory?.let { getBackgroundAnrDir(it) }


    companion object {
        private const val BACKGROUND_ANR_DIR_NAME = "bg_anr"
        private const val TRACE_BASELINE_FILE_NAME = "trace-bl.txt"
        private const val VALIDATED_TRACE_FILE_NAME = "trace-vld.txt"

        private fun getBackgroundAnrDir(sessionDir: File) = File(
            sessionDir.absolutePath + File.separator + BACKGROUND_ANR_DIR_NAME
        )

        /**
         * listFiles gives null when sessionDir cannot be listed. The filter requires a directory
         * named bg_anr, so a plain file with that name is not returned.
         */
        fun searchForBackgroundAnrDir(sessionDir: File): File? =
            sessionDir.listFiles { f -> f.isDirectory && f.name == BACKGROUND_ANR_DIR_NAME }?.getOrNull(0)

        fun createTraceBaselineFile(sessionDir: File): File {
            val bganrDir = getBackgroundAnrDir(sessionDir)

            if (!bganrDir.exists()) {
                bganrDir.mkdirs()
            }

            // For a session folder S this is S/bg_anr/trace-bl.txt, created empty if it is absent.
            val file = File(bganrDir.absolutePath + File.separator + TRACE_BASELINE_FILE_NAME)

            if (!file.exists()) {
                file.createNewFile()
            }

            return file
        }

        fun searchForTraceBaselineFile(sessionDir: File): File? =
            searchForBackgroundAnrDir(sessionDir)
                ?.listFiles { f -> f.name == TRACE_BASELINE_FILE_NAME }
                ?.getOrNull(0)

        fun searchForValidatedTraceFile(sessionDir: File): File? =
            searchForBackgroundAnrDir(sessionDir)
                ?.listFiles { f -> f.name == VALIDATED_TRACE_FILE_NAME }
                ?.getOrNull(0)
    }

}
