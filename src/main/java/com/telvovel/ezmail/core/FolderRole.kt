/*
 * Lists the roles a folder can have, with OTHER marking regular folders.
 */
package com.telvovel.ezmail.core

enum class FolderRole {
    INBOX, SENT, DRAFTS, TRASH, JUNK, ARCHIVE, OTHER
}
