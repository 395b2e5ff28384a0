package com.telvovel.ezmail.core

/** A MIME attachment of a message, located by [partPath]. */
data class AttachmentInfo(
    val partPath: String,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val contentId: String?,
    val inline: Boolean,
)
