package com.telvovel.ezmail.core

/** Transport security for a mail server connection. */
enum class Security {
    /** Implicit TLS from the first byte. The common IMAP-993 / SMTP-465 arrangement. */
    SSL_TLS,

    /** Plain connection upgraded to TLS via the STARTTLS command. Common on SMTP-587. */
    STARTTLS,

    /** No encryption. */
    NONE,
}
