package com.telvovel.ezmail.data

// A cached message header. Body fields stay null until the body is loaded
data class MessageEntity(
    val folder: String,
    val uid: Long,
    val messageId: String?,
    val fromAddr: String,
    val toAddr: String,
    val ccAddr: String,
    val replyToAddr: String = "",
    val subject: String,
    val dateMs: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachments: Boolean,
    val snippet: String = "",
    val textBody: String? = null,
    val htmlBody: String? = null,
    val bodyLoaded: Boolean = false,
    val inReplyTo: String? = null,
    val refs: String = "",
)
