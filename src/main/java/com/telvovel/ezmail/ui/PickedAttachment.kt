/*
 * Describes an attachment picked for a draft, reachable by content Uri or File.
 */
package com.telvovel.ezmail.ui

import android.net.Uri
import java.io.File

data class PickedAttachment(
    val name: String,
    val mime: String,
    val size: Long,
    val uri: Uri? = null,
    val file: File? = null,
)
