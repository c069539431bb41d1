/*
 * Incidents implement it to read, add and replace their attachments and to find the folder that
 * holds their files.
 */
package com.instabug.commons

import android.content.Context
import android.net.Uri
import com.instabug.library.model.Attachment
import java.io.File

/**
 * An incident's attachments, kept in its folder on disk.
 */
interface AttachmentsHolder {
    fun getAttachments(): List<Attachment>

    fun addAttachment(uri: Uri?, type: Attachment.Type, isEncrypted: Boolean)

    fun setAttachments(attachments: List<Attachment>)

    fun getSavingDirOnDisk(ctx: Context): File
}
