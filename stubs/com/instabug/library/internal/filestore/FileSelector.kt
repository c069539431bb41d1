// Stand-in for the absent host core library: picks a file in a directory of the file store.
package com.instabug.library.internal.filestore

import java.io.File

fun interface FileSelector<in D> {
    fun select(directory: D): File?
}
