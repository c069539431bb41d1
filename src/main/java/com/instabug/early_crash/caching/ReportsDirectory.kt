/*
 * Defines the "early_crashes" directory under a parent Directory, holding one "<id>.txt" file per
 * report, and a Factory that builds it on demand.
 */
package com.instabug.early_crash.caching

import android.content.Context
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.DirectoryFactory
import com.instabug.library.util.extenstions.toDirectory
import java.io.File

internal class ReportsDirectory(parent: Directory) : Directory(parent, "early_crashes") {
    fun reportFile(id: String) = File(this, "$id.txt")

    class Factory(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (Context) -> File?
    ) : DirectoryFactory<ReportsDirectory> {
        override fun invoke(): ReportsDirectory? {
            val ctx = ctxGetter()
            // The result is null when there is no context, when the root getter returns null, or
            // when toDirectory yields null.
            return ctx?.let(rootDirGetter)?.toDirectory()?.let(::ReportsDirectory)
        }
    }
}
