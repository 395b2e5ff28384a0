package com.telvovel.ezmail.ui

import com.telvovel.ezmail.core.AccountConfig

/**
 * Checks every account in [list] one after another. The open account syncs its
 * current folder (via `folder`); the others raise notifications for new mail.
 * Only the first failure is reported, prefixed with the account label.
 */
internal class CheckAllSync(
    private val model: MailViewModel,
    private val list: List<AccountConfig>,
    private val refreshFolders: Boolean,
) {
    suspend fun run() {
        var firstError: String? = null
        for (acct in list) {
            val repo = model.graph.repos[acct.id]
            // Only the open account syncs a specific folder; the others pass null.
            val folder = if (acct.id == model.currentId.value) model.folder.value else null
            val result = repo.sync(refreshFolders, folder)
            val error = result.error
            // Later errors are dropped, but the loop still syncs the remaining accounts.
            if (error != null && firstError == null) firstError = "${acct.label}: ${error.message}"
            // The open account's arrivals are already on screen; notify only for the others.
            if (acct.id != model.currentId.value) model.graph.notifier.notifyNewMail(acct, result.newMail)
        }
        // Stamp "now" so the status bar can report how fresh the store is.
        model.graph.settings.lastCheckMs = System.currentTimeMillis()
        // The user is now here, so silence the notification for this account.
        model.graph.notifier.cancel(model.currentId.value.orEmpty())

        model.syncing.value = false
        if (firstError != null) model.say(firstError)
    }
}
