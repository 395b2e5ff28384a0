package com.telvovel.ezmail.core

/** Result of loading older messages: how many were added and whether the start was reached. */
data class LoadOlderResult(val added: Int, val reachedStart: Boolean)
