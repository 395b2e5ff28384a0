package com.telvovel.ezmail.core

/** Lightweight listing item. */
data class HeaderInfo(
    val uid: Long,
    val messageId: String?,
    val from: List<Address>,
    val to: List<Address>,
    val cc: List<Address>,
    val subject: String,
    val dateMs: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachments: Boolean,
    val size: Int,
)
