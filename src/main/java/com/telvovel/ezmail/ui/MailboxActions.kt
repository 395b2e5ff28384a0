package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.MessageEntity

/** Bundles the mailbox screen's callbacks into one object. */
class MailboxActions(
    val onSwitch: (String) -> Unit = {},
    val onAddAccount: () -> Unit = {},
    val onSettings: () -> Unit = {},
    val onFolder: (String) -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onOpen: (MessageEntity) -> Unit = {},
    val onCompose: () -> Unit = {},
    val onSearch: (String) -> Unit = {},
    val onClearSearch: () -> Unit = {},
    val onDismissBanner: () -> Unit = {},
    val onLoadOlder: () -> Unit = {},
    val onSearchServer: () -> Unit = {},
    val onLongPress: (MessageEntity) -> Unit = {},
    val onToggleSelect: (MessageEntity) -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onClearSelection: () -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onMarkSelectedRead: () -> Unit = {},
    val onMarkSelectedUnread: () -> Unit = {},
    val onSwipeDelete: (MessageEntity) -> Unit = {},
    val onUndo: () -> Unit = {},
    val onArchiveSelected: () -> Unit = {},
    val onOpenMovePicker: (Boolean) -> Unit = {},
    val onMoveSelected: (String) -> Unit = {},
    val onDismissMovePicker: () -> Unit = {},
    val onStarSelected: (Boolean) -> Unit = {},
    val onConfirmPermanentDelete: () -> Unit = {},
    val onCancelPermanentDelete: () -> Unit = {},
    val reader: ReaderActions = ReaderActions(),
)
