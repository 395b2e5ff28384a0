package com.telvovel.ezmail.ui

import com.telvovel.ezmail.data.FolderEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The account's local folder list, kept fresh as sync updates it; empty when no account is open. */
internal class FoldersFlow(private val model: MailViewModel) {
    suspend fun run(acct: String?): Flow<List<FolderEntity>> =
        if (acct == null) flowOf(emptyList())
        else model.graph.repos[acct].db.dao().foldersFlow()
}
