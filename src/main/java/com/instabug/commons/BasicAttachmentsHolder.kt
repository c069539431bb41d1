/*
 * Keeps a private mutable list. Reads return a copy, so callers cannot change it, and
 * setAttachments replaces the whole list.
 */
package com.instabug.commons

import android.net.Uri
import com.instabug.library.model.Attachment

/**
 * The attachments list that incidents delegate to; an attachment without a uri is not kept.
 */
class BasicAttachmentsHolder {
    private val attachments = mutableListOf<Attachment>()

    fun getAttachments(): List<Attachment> = attachments.toList()

    fun addAttachment(uri: Uri?, type: Attachment.Type, isEncrypted: Boolean) {
        uri?.let { attachments += Attachment(it, type, isEncrypted) }
    }

    fun setAttachments(attachments: List<Attachment>) {
        this.attachments.clear()
        this.attachments += attachments
    }
}
