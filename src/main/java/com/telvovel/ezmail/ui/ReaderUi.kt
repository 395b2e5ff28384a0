/*
 * Carries what the reader displays: the account, a possibly null message, its attachments, an
 * image-loading flag and optional error text.
 */
package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.data.AttachmentEntity
import com.telvovel.ezmail.data.MessageEntity

data class ReaderUi(
    val account: AccountConfig,
    val message: MessageEntity?,
    val attachments: List<AttachmentEntity>,
    val loadImages: Boolean = false,
    val error: String? = null,
)
