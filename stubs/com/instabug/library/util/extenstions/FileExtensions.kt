// Stand-in for the absent host core library: File helpers that never throw.
package com.instabug.library.util.extenstions

import com.instabug.library.internal.filestore.Directory
import java.io.File

/** The file itself when it exists, else null. */
fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

/** mkdirs, giving false instead of throwing. */
fun File.mkdirsDefensive(): Boolean = runCatching { mkdirs() }.getOrDefault(false)

/** deleteRecursively, giving false instead of throwing. */
fun File.deleteRecursivelyDefensive(): Boolean = runCatching { deleteRecursively() }.getOrDefault(false)

fun File.toDirectory(): Directory = Directory(path)
