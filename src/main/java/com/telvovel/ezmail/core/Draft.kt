package com.telvovel.ezmail.core

/**
 * A composition in progress. [fromLocked] marks that the From account
 * is not meant to be changed.
 */
data class Draft(
    val mode: ComposeMode,
    val fromAccountId: String,
    val fromLocked: Boolean,
    val to: List<Address>,
    val cc: List<Address>,
    val subject: String,
    val body: String,
    val inReplyTo: String?,
    val references: List<String>,
    /** Original message whose attachments are carried along when forwarding. */
    val forwardAttachmentsFrom: SourceMessage? = null,
)
