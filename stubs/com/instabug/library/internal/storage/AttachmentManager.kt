// Stand-in for the absent host core library: gives the app's internal attachments directory.
package com.instabug.library.internal.storage

import android.content.Context
import java.io.File

object AttachmentManager {
    /** <filesDir>/attachments, created if missing; null when it can't be made. */
    fun getAttachmentInternalDirectory(context: Context): File? {
        val dir = File(context.filesDir, "attachments")
        return dir.takeIf { it.isDirectory || it.mkdirs() }
    }
}
