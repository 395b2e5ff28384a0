package com.telvovel.ezmail.core

/**
 * A folder as seen when discovering folders.
 *
 * @property fullName  Full IMAP name.
 * @property displayName Name shown in the UI.
 * @property role Role of the folder, or OTHER for regular folders.
 * @property canHoldMessages Whether the folder can hold messages.
 */
data class FolderInfo(
    val fullName: String,
    val displayName: String,
    val role: FolderRole,
    val canHoldMessages: Boolean,
)
