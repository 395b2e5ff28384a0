package com.telvovel.ezmail.ui

import android.app.Application
import android.net.Uri

import java.io.OutputStream

/** Open an output stream to the chosen URI; null if the provider gives none. */
internal class SaveAttachmentOpen(
    private val model: MailViewModel,
    private val dest: Uri,
) {
    /**
     * The caller owns the returned stream and must close it.
     */
    suspend fun run(): OutputStream? = model.getApplication<Application>().contentResolver.openOutputStream(dest)
}
