package com.telvovel.ezmail.ui

import android.content.ContentResolver

import com.telvovel.ezmail.core.AttachmentSource

import java.io.FileInputStream
import java.io.InputStream

/** Read a picked attachment from wherever the picker put it (an app file or a content URI). */
internal class PickedAttachmentSource(
    private val a: PickedAttachment,
    private val cr: ContentResolver,
) : AttachmentSource {
    override val fileName: String = a.name
    override val mimeType: String = a.mime
    /**
     * A file takes priority; otherwise uri must be set, and a null stream throws naming the
     * attachment.
     */
    override fun open(): InputStream =
        a.file?.let { FileInputStream(it) }
            ?: cr.openInputStream(a.uri!!)
            ?: error("Can't read ${a.name}")
}
