package com.telvovel.ezmail.core

/** A fully parsed message. */
data class ParsedMessage(
    val messageId: String?,
    val inReplyTo: String?,
    val references: List<String>,
    val subject: String,
    val from: List<Address>,
    val replyTo: List<Address>,
    val to: List<Address>,
    val cc: List<Address>,
    val sentDateMs: Long?,
    val text: String?,
    val html: String?,
    val attachments: List<AttachmentInfo>,
) {
    /** Plain-text body: the text/plain part when present, else HtmlSafety.toPlainText(html). */
    val plain: String get() = text ?: html?.let { HtmlSafety.toPlainText(it) } ?: ""

    /**
     * Collapses whitespace runs to single spaces and caps at 160 chars, e.g. "Hi\n\n  there" gives
     * "Hi there"; empty when no body.
     */
    val snippet: String get() = plain.replace(Regex("\\s+"), " ").trim().take(160)
}
