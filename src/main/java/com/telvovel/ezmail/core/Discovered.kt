/*
 * Holds the IMAP and SMTP settings that were found, plus the login username, the source and an
 * optional provider.
 */
package com.telvovel.ezmail.core

data class Discovered(
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val username: String,
    val source: String,
    val provider: Provider? = null,
)
