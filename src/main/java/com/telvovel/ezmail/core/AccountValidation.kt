/*
 * Checks an account draft before saving and returns user-facing messages rather than throwing, so
 * every problem is listed at once.
 */
package com.telvovel.ezmail.core

object AccountValidation {
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    /** What this account still needs. Empty list = complete. */
    fun problems(a: AccountConfig, existing: List<AccountConfig>): List<String> {
        val issues = mutableListOf<String>()
        if (a.label.isBlank()) issues += "Give this account a short label."
        if (!isEmail(a.email)) issues += "Enter the full email address."
        if (a.username.isBlank()) issues += "Enter the login name."
        for ((what, s) in listOf("Incoming (IMAP)" to a.imap, "Outgoing (SMTP)" to a.smtp)) {
            if (s.host.isBlank() || s.host.contains(' ')) issues += "$what server name is missing."
            if (s.port !in 1..65535) issues += "$what port must be 1–65535."
        }
        if (existing.any { it.id != a.id && it.email.equals(a.email.trim(), true) }) {
            issues += "That address is already set up as another account."
        }
        if (existing.any { it.id != a.id && it.label.trim().equals(a.label.trim(), true) }) {
            issues += "Another account already uses that label."
        }
        return issues
    }

    fun isEmail(s: String) = EMAIL.matches(s.trim())
}
