/*
 * Describes a mail provider's IMAP and SMTP servers, defaulting to a full-address username, no
 * listed domains and no warning or guide link.
 */
package com.telvovel.ezmail.core

data class Provider(
    val id: String,
    val name: String,
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val username: UsernameStyle = UsernameStyle.FULL_ADDRESS,
    val domains: Set<String> = emptySet(),
    val setupNote: String = "Your mailbox password.",
    val needsWarning: String? = null,
    val appPasswordGuideUrl: String? = null,
)
