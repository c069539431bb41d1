// Stand-in for the absent host core library: copies attachment files into the app's attachments directory.
package com.instabug.library.internal.storage

import android.content.Context
import android.net.Uri
import com.instabug.library.model.Attachment
import java.io.File

object AttachmentsUtility {
    /**
     * Copies the file behind a file:// uri into the attachments directory under [fileName] (or
     * its own name) and returns the copy's uri; null when the source is not a readable file.
     */
    fun getNewFileAttachmentUri(context: Context, uri: Uri, fileName: String?): Uri? {
        if (uri.scheme != "file") return null
        val source = uri.path?.let(::File)?.takeIf { it.isFile } ?: return null
        val dir = AttachmentManager.getAttachmentInternalDirectory(context) ?: return null
        val target = File(dir, fileName?.takeIf { it.isNotBlank() } ?: source.name)
        return runCatching { Uri.fromFile(source.copyTo(target, overwrite = true)) }.getOrNull()
    }

    /** This stand-in keeps attachment files as they are, in plain form, and marks each one so. */
    fun encryptAttachments(attachments: List<Attachment>?) {
        attachments?.forEach { it.isEncrypted = false }
    }
}
