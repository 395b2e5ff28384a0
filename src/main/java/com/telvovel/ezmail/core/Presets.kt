package com.telvovel.ezmail.core

/** Preset builders. */
object Presets {
    const val OMNIWEB = "omniweb"
    const val MANUAL = "manual"

    /**
     * Port 993 is IMAP with implicit TLS, matching SSL_TLS rather than STARTTLS.
     */
    val OMNIWEB_IMAP = ServerConfig("chocobo.mxrouting.net", 993, Security.SSL_TLS)
    /**
     * Port 465 is SMTP submission with implicit TLS, like the IMAP side.
     */
    val OMNIWEB_SMTP = ServerConfig("chocobo.mxrouting.net", 465, Security.SSL_TLS)

    // Colours as ARGB longs.
    val PALETTE: List<Long> = listOf(
        0xFF0F766E, 0xFF7C3AED, 0xFFDC2626, 0xFF2563EB,
        0xFFD97706, 0xFFDB2777, 0xFF4D7C0F, 0xFF475569,
    )

    /**
     * The trimmed address fills both email and username, so pasted spaces never reach login.
     */
    fun omniweb(
        id: String,
        label: String,
        displayName: String,
        email: String,
        color: Long,
        signature: String = "",
    ) = AccountConfig(
        id = id,
        label = label,
        displayName = displayName,
        email = email.trim(),
        // The username is the full address.
        username = email.trim(),
        imap = OMNIWEB_IMAP,
        smtp = OMNIWEB_SMTP,
        color = color,
        signature = signature,
        presetId = OMNIWEB,
    )

    /** First palette swatch not already used; wraps if all are taken. */
    fun nextColor(used: Collection<Long>): Long =
        PALETTE.firstOrNull { it !in used } ?: PALETTE[used.size % PALETTE.size]
}
