package com.telvovel.ezmail.ui

/**
 * Key builder for the messages flow ([MailViewModel.messages]): couples the
 * active [acct] with the [folder] into one `(acct, folder)` Pair.
 */
internal class MessageKeyPair {
    /**
     * Either part may be null; MessagesFlow treats a null acct as empty.
     */
    fun run(acct: String?, folder: String?): Pair<String?, String?> = acct to folder
}
