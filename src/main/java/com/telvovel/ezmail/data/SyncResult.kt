package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.MailError

/** Outcome of syncing one account. */
data class SyncResult(
    val accountId: String,
    val newMail: List<MessageEntity>,
    val error: MailError? = null,
)
