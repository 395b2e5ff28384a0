package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.AttachmentEntity

/** Reader action surface. All callbacks default to no-ops. */
class ReaderActions(
    val onBack: () -> Unit = {},
    val onReply: () -> Unit = {},
    val onReplyAll: () -> Unit = {},
    val onForward: () -> Unit = {},
    val onDelete: () -> Unit = {},
    val onMove: (String) -> Unit = {},
    val onMarkUnread: () -> Unit = {},
    val onLoadImages: () -> Unit = {},
    val onSaveAttachment: (AttachmentEntity) -> Unit = {},
)
