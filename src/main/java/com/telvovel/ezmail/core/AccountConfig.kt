/*
 * Describes one mail account with its servers and derives initials from its label.
 */
package com.telvovel.ezmail.core

data class AccountConfig(
    val id: String,
    val label: String,
    val displayName: String,
    val email: String,
    val username: String,
    val imap: ServerConfig,
    val smtp: ServerConfig,
    val color: Long,
    val signature: String = "",
    val replyTo: String = "",
    val presetId: String = Presets.MANUAL,
    val keepMail: KeepMail = KeepMail.DEFAULT,
) {
    val initials: String
        get() {
            // Splitting on whitespace runs turns "home mail" into "HM" and "work" into "W". The
            // filter drops the lone empty part that a blank label yields, so a blank label falls
            // back to the email's first letter.
            val parts = label.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
            return when {
                parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
                parts.size == 1 -> parts[0].take(1).uppercase()
                else -> email.take(1).uppercase()
            }
        }
}
