/*
 * Keeps crash reports as JSON, one file per id, in a reports directory, and can save, list, read,
 * delete, trim and clear them. Each public method runs its body through the given ExecutionMode.
 * Each method first resolves the directory from the factory and keeps it in a shared field, so
 * later calls reuse it. While the factory returns null, the field stays null and every call asks
 * again. Only save creates the directory; the other methods act only on a directory that
 * `takeIfExists` lets through.
 */
package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.internal.filestore.CreateNewFile
import com.instabug.library.internal.filestore.DeleteFile
import com.instabug.library.internal.filestore.DeleteOldestFilesOnLimit
import com.instabug.library.internal.filestore.FileSelector
import com.instabug.library.internal.filestore.JSONObjectAggregator
import com.instabug.library.internal.filestore.MostRecentFileSelector
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.ReadJSONFromFile
import com.instabug.library.internal.filestore.WriteJSONToFile
import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists
import org.json.JSONObject

internal class EarlyCrashCacheHandler(
    private val directoryFactory: ReportsDirectory.Factory
) : IEarlyCrashCacheHandler {

    private var reportsDirectory: ReportsDirectory? = null

    /**
     * The selector ignores the directory it is handed. It resolves the cached directory itself and
     * yields that id's report file, or null when `takeIfExists` drops the directory.
     */
    private fun getFileSelector(id: String) = FileSelector<ReportsDirectory> { _ ->
        reportsDirectory = reportsDirectory ?: directoryFactory()
        reportsDirectory?.takeIfExists()?.reportFile(id)
    }

    override fun save(id: Long, crashJson: JSONObject, execMode: ExecutionMode) = execMode {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        reportsDirectory?.let { dir ->
            // Create the directory if it doesn't exist yet
            dir.takeIf { it.exists() } ?: dir.mkdirsDefensive()
            // CreateNewFile and WriteJSONToFile share one selector, so both target the same file;
            // for example, id 42 maps to "42.txt".
            val selector = getFileSelector(id.toString())
            // The file is created before the JSON is written to it.
            OperationScopeBuilder(CreateNewFile(selector))
                .continueWith(WriteJSONToFile(selector, crashJson))
                .buildAndExecute(dir)
        }
    }

    override fun getIds(execMode: ExecutionMode) = execMode<List<String>> {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        // Ids are the file names without their extension, so "42.txt" lists as "42". The result is
        // empty when there is no directory or the listing is null.
        reportsDirectory?.takeIfExists()?.listFiles()?.map { file -> file.nameWithoutExtension } ?: emptyList()
    }

    override fun get(id: String, execMode: ExecutionMode) = execMode<JSONObject?> {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        reportsDirectory?.takeIfExists()?.let(ReadJSONFromFile(getFileSelector(id), JSONObjectAggregator()))
    }

    override fun getMostRecent(execMode: ExecutionMode) = execMode<Pair<String, JSONObject>?> {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        val dir = reportsDirectory?.takeIfExists()
        val file = dir?.let(MostRecentFileSelector())

        // Both parts are null when there is no directory or no file was selected.
        val (fileName, json) = if (dir == null || file == null) {
            null to null
        } else {
            // The selector returns the file already chosen, so the read targets that exact file
            // rather than selecting again.
            file.nameWithoutExtension to dir.let(ReadJSONFromFile({ file }, JSONObjectAggregator()))
        }

        // A pair is returned only when the name and the parsed JSON are both non-null.
        fileName?.let { f -> json?.let { f to it } }
    }

    override fun delete(id: String, execMode: ExecutionMode) = execMode {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        reportsDirectory?.takeIfExists()?.let(DeleteFile(getFileSelector(id)))
    }

    override fun trim(limit: Int, execMode: ExecutionMode) = execMode {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        // The limit is passed unchanged to DeleteOldestFilesOnLimit.
        reportsDirectory?.takeIfExists()?.let(DeleteOldestFilesOnLimit(limit))
    }

    override fun clearAll(execMode: ExecutionMode) = execMode {
        reportsDirectory = reportsDirectory ?: directoryFactory()
        // This deletes the whole directory, so the next save recreates it through mkdirsDefensive.
        reportsDirectory?.takeIfExists()?.deleteRecursivelyDefensive()
    }
}
