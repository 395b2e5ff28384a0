package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.data.FolderEntity
import com.telvovel.ezmail.data.MessageEntity

/**
 * Immutable screen state. nowMs reads the clock only when the constructor is called; copy() keeps
 * the previous value unless nowMs is passed, so relative times stay fixed until a caller refreshes
 * it.
 */
internal data class MailboxUi(
    val accounts: List<AccountConfig>,
    val current: AccountConfig,
    val folders: List<FolderEntity>,
    val folder: String,
    val messages: List<MessageEntity>,
    val syncing: Boolean = false,
    val banner: String? = null,
    val search: String = "",
    /** Server-side search results (null = no completed server query for the
     *  current term). */
    val searchResults: List<MessageEntity>? = null,
    val outbox: Int = 0,
    val reader: ReaderUi? = null,
    val nowMs: Long = System.currentTimeMillis(),
    /** Whether any synced mail exists older than the currently shown messages. */
    val hasMoreOlder: Boolean = false,
    /** An older-mail load is in flight. */
    val loadingOlder: Boolean = false,
    /** The server confirmed this folder's oldest message — nothing is
     *  hidden. */
    val reachedStart: Boolean = false,
    /** Whether [searchResults] come from a server search. */
    val searchedOnServer: Boolean = false,
    /** A server search is in flight. */
    val searchingServer: Boolean = false,
    /** Ids of the messages currently selected for a bulk action.
     *  Empty = browse mode; any members put the list into select mode. */
    val selected: Set<Long> = emptySet(),
    /** A just-performed action awaiting undo. */
    val undo: UndoUi? = null,
    /** Non-null while the "delete selected permanently" confirm is open —
     *  the count it will delete. */
    val confirmPermanentCount: Int? = null,
    /** The archive target folder, if one is resolved. */
    val archiveFolder: String? = null,
    /** Non-null while the move-to-folder picker is open. */
    val movePicker: MovePickerUi? = null,
    val busyMoving: Boolean = false,
    /** The selection action bar's secondary-actions menu is open. */
    val selectionMenuOpen: Boolean = false,
) {
    /**
     * Derived from selected rather than stored, so it can never disagree with the selection;
     * emptying selected is what returns the list to browse mode.
     */
    val selecting get() = selected.isNotEmpty()
}
