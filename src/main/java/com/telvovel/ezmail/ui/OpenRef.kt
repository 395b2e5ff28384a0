package com.telvovel.ezmail.ui

/** A message the reader needs to display. */
data class OpenRef(val accountId: String, val folder: String, val uid: Long)
