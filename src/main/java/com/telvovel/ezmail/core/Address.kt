package com.telvovel.ezmail.core

import jakarta.mail.internet.InternetAddress

/** A single mailbox with an optional display name, e.g. `Alice <alice@mail.example>`. */
data class Address(val email: String, val name: String = "") {
    /** `Alice <alice@mail.example>`, or just the address when no name is known. */
    fun display(): String = if (name.isBlank()) email else "$name <$email>"

    /** `Alice`, or the address when no name is known. */
    fun short(): String = if (name.isBlank()) email else name

    /**
     * A blank name becomes null, so no display-name part is written. UTF-8 encodes non-ASCII
     * names.
     */
    fun toInternet(): InternetAddress = InternetAddress(email, name.ifBlank { null }, "UTF-8")

    companion object {
        /** Typed `Address` from a JavaMail `Address`; falls back to the string form. Null-safe. */
        fun from(a: jakarta.mail.Address?): Address? =
            when (a) {
                null -> null
                is InternetAddress -> Address(a.address ?: "", a.personal ?: "")
                else -> Address(a.toString())
            }

        /**
         * Parses a free-form recipient field (comma/semicolon separated) into valid addresses
         * and the invalid tokens.
         */
        fun parseList(s: String): Pair<List<Address>, List<String>> {
            if (s.isBlank()) return emptyList<Address>() to emptyList()
            return try {
                // InternetAddress.parse splits only on commas, so semicolons become commas first.
                // Non-strict mode accepts loosely formed tokens.
                val ia = InternetAddress.parse(s.replace(';', ','), false)
                val valid = mutableListOf<Address>()
                val bad = mutableListOf<String>()
                for (a in ia) {
                    val email = a.address ?: ""
                    // Parsed addresses must also pass isEmail. Those that fail are reported in
                    // their string form.
                    if (AccountValidation.isEmail(email)) valid += Address(email, a.personal ?: "")
                    else bad += a.toString()
                }
                valid to bad
            } catch (_: Exception) {
                // Any parse failure reports the whole input as one invalid token, with no partial
                // result.
                emptyList<Address>() to listOf(s)
            }
        }

        /** Builds an RFC-quoted recipient list from [list]. */
        fun encode(list: List<Address>): String =
            list.joinToString(", ") { it.toInternet().toString() }

        /** Parses a recipient header back into typed addresses; empty on blank/parse failure. */
        fun decode(s: String?): List<Address> {
            if (s.isNullOrBlank()) return emptyList()
            return runCatching {
                InternetAddress.parse(s, false).mapNotNull { from(it) }
            }.getOrDefault(emptyList())
        }
    }
}
