package com.telvovel.ezmail.data

/**
 * An attachment (or inline image) belonging to a cached message. [dataUri], when non-null,
 * holds the content as a data URI.
 */
data class AttachmentEntity(
    val folder: String,
    val uid: Long,
    val partPath: String,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val contentId: String?,
    val inline: Boolean,
    val dataUri: String? = null,
)
