package com.telvovel.ezmail.core

/** A received message as EzMail sees it. */
data class SourceMessage(
    /** Id of the account that received it. */
    val accountId: String,
    /** The source message's Message-ID, if it had one. */
    val messageId: String?,
    /** The source `References` chain. */
    val references: List<String>,
    val from: List<Address>,
    /** The source Reply-To addresses. */
    val replyTo: List<Address>,
    val to: List<Address>,
    val cc: List<Address>,
    val subject: String,
    val dateText: String,
    val text: String,
)
