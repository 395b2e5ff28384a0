/*
 * Holds a fixed catalog of mail provider presets, each pairing IMAP and SMTP endpoints with setup
 * text and the address domains it serves. Lookups scan ALL in declaration order, so the first
 * matching entry wins for both id and domain searches. account() combines a chosen preset with the
 * user's address, deriving the login name through username() and recording the preset's id as
 * presetId on the resulting AccountConfig.
 */
package com.telvovel.ezmail.core

object Providers {

    /**
     * The id and both endpoints come from Presets rather than literals here, so they must be
     * changed there.
     */
    val OMNIWEB = Provider(
        id = Presets.OMNIWEB,
        name = "Omniweb",
        imap = Presets.OMNIWEB_IMAP,
        smtp = Presets.OMNIWEB_SMTP,
        setupNote = "Your Omniweb mailbox password (the one you use for webmail).",
    )

    /**
     * byDomain lowercases only its input, so every entry in a domains set must already be
     * lowercase to match.
     */
    val GMAIL = Provider(
        id = "gmail",
        name = "Gmail",
        imap = ssl("imap.gmail.com", 993),
        smtp = ssl("smtp.gmail.com", 465),
        domains = setOf("gmail.com", "googlemail.com"),
        setupNote = "A Google app password (needs 2-Step Verification), not your normal password.",
        needsWarning = "IMAP must be on in Gmail settings. Work/school Google accounts may block app passwords.",
        appPasswordGuideUrl = "https://myaccount.google.com/apppasswords",
    )

    /**
     * Each ServerConfig carries its own security mode, so IMAP can use implicit TLS on 993 while
     * SMTP uses STARTTLS on 587.
     */
    val OUTLOOK = Provider(
        id = "outlook",
        name = "Outlook / Hotmail",
        imap = ssl("outlook.office365.com", 993),
        smtp = startTls("smtp-mail.outlook.com", 587),
        domains = setOf("outlook.com", "hotmail.com", "live.com", "msn.com", "hotmail.co.uk", "outlook.co.uk"),
        setupNote = "A Microsoft app password, if your account still offers one.",
        needsWarning = "Microsoft has been switching Outlook.com to OAuth-only sign-in, which EzMail 0.1 doesn't have yet. If the login is refused, that's why.",
        appPasswordGuideUrl = "https://account.live.com/proofs/AppPassword",
    )

    val YAHOO = Provider(
        id = "yahoo",
        name = "Yahoo Mail",
        imap = ssl("imap.mail.yahoo.com", 993),
        smtp = ssl("smtp.mail.yahoo.com", 465),
        domains = setOf("yahoo.com", "ymail.com", "rocketmail.com", "yahoo.co.uk", "yahoo.ca"),
        setupNote = "A Yahoo app password (Account security → Generate app password).",
        appPasswordGuideUrl = "https://login.yahoo.com/account/security",
    )

    val ICLOUD = Provider(
        id = "icloud",
        name = "iCloud Mail",
        imap = ssl("imap.mail.me.com", 993),
        smtp = startTls("smtp.mail.me.com", 587),
        domains = setOf("icloud.com", "me.com", "mac.com"),
        setupNote = "An app-specific password from your Apple Account (account.apple.com → Sign-In and Security).",
        appPasswordGuideUrl = "https://account.apple.com",
    )

    /**
     * No guide link or warning is passed here, so whatever defaults Provider declares for those
     * fields apply.
     */
    val AOL = Provider(
        id = "aol",
        name = "AOL Mail",
        imap = ssl("imap.aol.com", 993),
        smtp = ssl("smtp.aol.com", 465),
        domains = setOf("aol.com", "aim.com"),
        setupNote = "An AOL app password (Account security → Generate app password).",
    )

    val ZOHO = Provider(
        id = "zoho",
        name = "Zoho Mail",
        imap = ssl("imap.zoho.com", 993),
        smtp = ssl("smtp.zoho.com", 465),
        domains = setOf("zoho.com", "zohomail.com"),
        setupNote = "Your Zoho password, or an app-specific password if you use two-factor sign-in.",
        needsWarning = "IMAP access must be enabled in Zoho Mail settings. EU/India accounts use imap.zoho.eu / imap.zoho.in (edit under Advanced).",
    )

    val FASTMAIL = Provider(
        id = "fastmail",
        name = "Fastmail",
        imap = ssl("imap.fastmail.com", 993),
        smtp = ssl("smtp.fastmail.com", 465),
        domains = setOf("fastmail.com", "fastmail.fm"),
        setupNote = "A Fastmail app password (Settings → Privacy & Security → App passwords).",
    )

    /** All known providers, in list order. */
    val ALL: List<Provider> = listOf(
        OMNIWEB,
        GMAIL,
        OUTLOOK,
        YAHOO,
        ICLOUD,
        AOL,
        ZOHO,
        FASTMAIL,
    )

    /**
     * ssl builds implicit TLS from the first byte; startTls builds a plain connection upgraded by
     * STARTTLS.
     */
    private fun ssl(host: String, port: Int) = ServerConfig(host, port, Security.SSL_TLS)
    /**
     * Callers here pair startTls with port 587 and ssl with 993 or 465; the port and the security
     * mode must agree or the handshake fails.
     */
    private fun startTls(host: String, port: Int) = ServerConfig(host, port, Security.STARTTLS)

    /**
     * Returns null for an id missing from ALL, such as a stored presetId that no longer exists;
     * duplicate ids would leave later entries unreachable.
     */
    fun byId(id: String): Provider? = ALL.firstOrNull { it.id == id }

    /**
     * The provider that owns an address's domain, or null. Used to offer the right
     * preset when the user types their address.
     */
    fun byDomain(domain: String): Provider? {
        val d = domain.lowercase()
        return ALL.firstOrNull { d in it.domains }
    }

    /** The login name a provider expects for an address. */
    fun username(style: UsernameStyle, email: String): String = when (style) {
        UsernameStyle.FULL_ADDRESS -> email.trim()
        UsernameStyle.LOCAL_PART -> email.trim().substringBefore('@')
    }

    /** Build an [AccountConfig] for an address from a provider preset. */
    fun account(
        p: Provider,
        id: String,
        label: String,
        displayName: String,
        email: String,
        color: Long,
        signature: String = "",
    ): AccountConfig = AccountConfig(
        id = id,
        label = label,
        displayName = displayName,
        email = email.trim(),
        username = username(p.username, email),
        imap = p.imap,
        smtp = p.smtp,
        color = color,
        signature = signature,
        presetId = p.id,
    )
}
