package com.telvovel.ezmail.core

/** The body rendered safely, plus how many remote images were blocked. */
data class SafeHtml(val html: String, val blockedRemoteImages: Int)
