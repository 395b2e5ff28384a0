package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Reactive message list for the opened `(acct, folder)` Pair; a null acct
 * gives an empty static flow.
 */
internal class MessagesFlow(private val model: MailViewModel) {
    /**
     * A null folder names no folder, so it lists nothing.
     */
    suspend fun run(key: Pair<String?, String?>): Flow<List<MessageEntity>> {
        val (acct, folder) = key
        return if (acct == null) flowOf(emptyList())
        else model.graph.repos[acct].db.dao().messagesFlow(folder.orEmpty())
    }
}
