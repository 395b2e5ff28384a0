/*
 * Holds one message to send; only to, subject and body are required, and the other fields default
 * to empty or null.
 */
package com.telvovel.ezmail.core

data class OutgoingMail(
    val to: List<Address>,
    val cc: List<Address> = emptyList(),
    val bcc: List<Address> = emptyList(),
    val subject: String,
    val body: String,
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val attachments: List<AttachmentSource> = emptyList(),
)
