package com.telvovel.ezmail.core

import java.io.FileNotFoundException
import java.io.InputStream

/** A file attached to an outgoing message. */
interface AttachmentSource {
    val fileName: String
    val mimeType: String

    /**
     * Declared so Java callers must also handle a missing file.
     */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream
}
