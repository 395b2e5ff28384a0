package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.AttachmentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Attachment rows for the open message only. Keyed on the open handle like
 *  [SingleMessageFlow]. Emits no rows when nothing is open. */
internal class AttachmentsFlow(private val model: MailViewModel) {
    /**
     * Same lookup as SingleMessageFlow: rows for ref's folder and uid.
     */
    suspend fun run(ref: OpenRef?): Flow<List<AttachmentEntity>> =
        if (ref == null) flowOf(emptyList())
        else model.graph.repos[ref.accountId].db.dao()
            .attachmentsFlow(ref.folder, ref.uid)
}
