package com.telvovel.ezmail.core

/** State of a folder: UID validity, next UID, message counts and headers. */
data class FolderSnapshot(
    val uidValidity: Long,
    val uidNext: Long,
    val total: Int,
    val unread: Int,
    val headers: List<HeaderInfo>,
)
