/*
 * Hands out one LazyListState per account id, made on first request and reused afterwards, so each
 * account's folder list keeps its scroll position for as long as this store lives.
 */
package com.telvovel.ezmail.ui

import androidx.compose.foundation.lazy.LazyListState

/** Session memory of the folder picker's scroll position: one list state per account. */
class FolderListScrollStore {
    private val states = HashMap<String, LazyListState>()

    fun stateFor(accountId: String): LazyListState = states.getOrPut(accountId) { LazyListState() }
}
