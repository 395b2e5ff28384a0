package com.telvovel.ezmail.core

/**
 * The set of messages the user has selected for a bulk action. The whole set
 * must come from one account.
 */
data class SelectionState(
    val selected: Set<MessageKey> = emptySet(),
    val accountId: String? = null,
) {
    val isSelecting: Boolean get() = selected.isNotEmpty()
    val count: Int get() = selected.size

    /** Start a selection from [key]. */
    fun enter(key: MessageKey, account: String? = null): SelectionState =
        SelectionState(selected = setOf(key), accountId = account)

    /**
     * Flip one message.
     *
     * A different account is ignored rather than mixed in: a bulk action must
     * always belong to one mailbox.
     */
    fun toggle(key: MessageKey, account: String? = accountId): SelectionState {
        // If either account is null, the check is skipped. An unowned selection therefore takes
        // the first non-null account it is given.
        if (accountId != null && account != null && account != accountId) return this
        val next = if (key in selected) selected - key else selected + key
        // When the selection empties, its owner is dropped, so the next toggle may come from any
        // account.
        val owner = if (next.isEmpty()) null else (accountId ?: account)
        return SelectionState(next, owner)
    }

    /** Select all of [keys], replacing the current selection. */
    fun selectAll(keys: Iterable<MessageKey>, account: String? = accountId): SelectionState {
        if (accountId != null && account != null && account != accountId) return this
        val all = keys.toSet()
        // An empty keys list gives the same state as clear().
        val owner = if (all.isEmpty()) null else (accountId ?: account)
        return SelectionState(all, owner)
    }

    fun clear(): SelectionState = SelectionState()

    operator fun contains(key: MessageKey): Boolean = key in selected

    /**
     * The sorted UIDs selected in one folder.
     *
     * IMAP addresses a message by UID within one folder, so a batch needs to be
     * issued per folder even though it is one user choice.
     */
    fun uidsFor(account: String?, folder: String): List<Long> {
        // With no owner, any account gets the matching UIDs. With an owner, a null account gets
        // nothing here, even though toggle lets a null account through.
        if (this.accountId != null && account != this.accountId) return emptyList()
        return selected.filter { it.folder == folder }.map { it.uid }.sorted()
    }
}
