package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The opened message for the viewer, keyed on the live [OpenRef], so it follows
 *  the open selection. Emits null when nothing is open. */
internal class SingleMessageFlow(private val model: MailViewModel) {
    /**
     * The message is found by folder and uid within ref's account.
     */
    suspend fun run(ref: OpenRef?): Flow<MessageEntity?> =
        if (ref == null) flowOf(null)
        else model.graph.repos[ref.accountId].db.dao()
            .messageFlow(ref.folder, ref.uid)
}
