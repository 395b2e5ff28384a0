package com.telvovel.ezmail.core

/** A user-selectable mailbox; a null [role] means a generic mailbox. */
data class FolderChoice(
    val fullName: String,
    val displayName: String,
    val role: String?,
)
