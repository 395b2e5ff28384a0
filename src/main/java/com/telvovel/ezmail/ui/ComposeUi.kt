package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.Draft

/** The compose screen's state. */
data class ComposeUi(
    val draft: Draft,
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val showCcBcc: Boolean = false,
    val attachments: List<PickedAttachment> = emptyList(),
    val sending: Boolean = false,
    val error: String? = null,
    val preparing: Boolean = false,
)
