package com.telvovel.ezmail.core

/** Stable identity for a message. The UID is only meaningful within its folder. */
data class MessageKey(val folder: String, val uid: Long)
