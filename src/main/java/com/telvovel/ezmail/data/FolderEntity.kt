package com.telvovel.ezmail.data

/** A cached IMAP folder with its counters and the UID baseline for new-mail notifications. */
data class FolderEntity(
    val fullName: String,
    val displayName: String,
    val role: String,
    val unread: Int,
    val total: Int,
    val uidValidity: Long,
    val lastNotifiedUid: Long,
)
