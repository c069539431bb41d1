/*
 * deleteFileDir removes the whole directory tree, or does nothing when there is none.
 */
package com.instabug.commons.caching

import java.io.File

interface FileCacheDirectory {
    fun getFileDirectory(): File?

    fun deleteFileDir() {
        getFileDirectory()?.deleteRecursively()
    }
}
