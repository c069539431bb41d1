// Stand-in for the absent host core library: file store operations, each run on a directory, acting on real files.
package com.instabug.library.internal.filestore

import org.json.JSONObject
import java.io.File

/** An operation on a directory D giving R. */
abstract class FileOperation<in D, out R> : (D) -> R

/** Creates the selected file (and its parent folders) if it is missing. */
class CreateNewFile<D>(private val selector: FileSelector<D>) : FileOperation<D, Unit>() {
    override fun invoke(directory: D) {
        val file = selector.select(directory) ?: return
        file.parentFile?.mkdirs()
        file.createNewFile()
    }
}

/** Writes the JSON object as the whole text of the selected file. */
class WriteJSONToFile<D>(
    private val selector: FileSelector<D>,
    private val json: JSONObject
) : FileOperation<D, Unit>() {
    override fun invoke(directory: D) {
        selector.select(directory)?.writeText(json.toString())
    }
}

/** Reads the selected file's lines through the aggregator; null when the file is missing or not JSON. */
class ReadJSONFromFile<D>(
    private val selector: FileSelector<D>,
    private val aggregator: JSONObjectAggregator
) : FileOperation<D, JSONObject?>() {
    override fun invoke(directory: D): JSONObject? {
        val file = selector.select(directory)?.takeIf { it.isFile } ?: return null
        return file.useLines { aggregator(it) }
    }
}

/** Deletes the selected file. */
class DeleteFile<D>(private val selector: FileSelector<D>) : FileOperation<D, Unit>() {
    override fun invoke(directory: D) {
        selector.select(directory)?.delete()
    }
}

/** Keeps the newest [limit] files of the directory (by last modified time, then name) and deletes the rest. */
class DeleteOldestFilesOnLimit(private val limit: Int) : FileOperation<File, Unit>() {
    override fun invoke(directory: File) {
        val files = directory.listFiles()?.filter { it.isFile } ?: return
        files.sortedWith(newestFirst).drop(limit.coerceAtLeast(0)).forEach { it.delete() }
    }
}

/** Selects the newest file of the directory (by last modified time, then name). */
class MostRecentFileSelector : FileOperation<File, File?>(), FileSelector<File> {
    override fun invoke(directory: File): File? = select(directory)

    override fun select(directory: File): File? =
        directory.listFiles()?.filter { it.isFile }?.sortedWith(newestFirst)?.firstOrNull()
}

/** Joins lines of text into one JSON object; null when the text is empty or not a JSON object. */
class JSONObjectAggregator : (Sequence<String>) -> JSONObject? {
    override fun invoke(lines: Sequence<String>): JSONObject? {
        val text = lines.joinToString("\n")
        if (text.isBlank()) return null
        return runCatching { JSONObject(text) }.getOrNull()
    }
}

/** Runs operations one after another on the same directory; the result is the last operation's. */
class OperationScopeBuilder<D, R>(private val operation: (D) -> R) {
    private val previous = mutableListOf<(D) -> Any?>()

    private constructor(previous: List<(D) -> Any?>, operation: (D) -> R) : this(operation) {
        this.previous.addAll(previous)
    }

    fun <N> continueWith(next: (D) -> N): OperationScopeBuilder<D, N> =
        OperationScopeBuilder(previous + operation, next)

    fun buildAndExecute(directory: D): R {
        previous.forEach { it(directory) }
        return operation(directory)
    }
}

private val newestFirst: Comparator<File> =
    compareByDescending<File> { it.lastModified() }.thenByDescending { it.name }
