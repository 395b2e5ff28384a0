package com.telvovel.ezmail.core

import java.io.ByteArrayInputStream
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Figures out IMAP/SMTP settings from an email address — without asking the user.
 *
 * Discovery order, each tier only running if the previous found nothing:
 *  1. Built-in known-provider table.
 *  2. The domain's **autoconfig XML** — at common well-known URLs on the domain
 *     itself, then Mozilla's ISP database (`autoconfig.thunderbird.net/v1.1/<domain>`).
 *  3. The domain's **MX records**, matched against a hostname map, then the ISP
 *     database entry for the base domain of the first MX host.
 *
 * Network access is injected ([fetch], [mx]).
 */
class AutoDiscovery(
    /** Fetches a URL, or returns null. */
    private val fetch: (url: String) -> String?,
    /** Resolves MX hostnames for a domain. */
    private val mx: (domain: String) -> List<String>,
) {

    fun discover(email: String): Discovered? {
        val address = email.trim()
        if (!AccountValidation.isEmail(address)) return null
        val domain = address.substringAfter('@').lowercase()

        Providers.byDomain(domain)?.let {
            return fromProvider(it, address, "Built-in ${it.name} settings")
        }

        // --- the user's own domain publishes autoconfig ---
        val ownDomainUrls = listOf(
            "https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=" +
                    URLEncoder.encode(address, "UTF-8"),
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml",
        )
        for (url in ownDomainUrls) {
            fetch(url)?.let { xml ->
                parseAutoconfig(xml, address)?.let { return it.copy(source = "Your domain's autoconfig file") }
            }
        }

        // Mozilla's ISP database.
        ispdb(domain, address)?.let { return it }

        // --- MX-based: a mail host sitting behind the recipient domain ---
        val exchanges = runCatching { mx(domain) }.getOrDefault(emptyList())

        // (a) recognize the mail host itself against our map
        for (mxHost in exchanges.take(3)) {
            byMx(mxHost.lowercase().trimEnd('.'), address)?.let { return it }
        }

        // (b) look up the base domain of the first mail host in the ISP database
        val mxRoot = exchanges.firstOrNull()?.lowercase()?.trimEnd('.')?.let { baseDomain(it) }
            ?.takeIf { it != domain }
        if (mxRoot != null) {
            ispdb(mxRoot, address)?.let {
                return it.copy(source = "Thunderbird ISP database (via $mxRoot mail servers)")
            }
        }

        return null
    }

    private fun ispdb(domain: String, email: String): Discovered? =
        fetch("https://autoconfig.thunderbird.net/v1.1/$domain")
            ?.let { parseAutoconfig(it, email) }
            ?.copy(source = "Thunderbird ISP database")

    private fun fromProvider(provider: Provider, email: String, source: String) =
        Discovered(provider.imap, provider.smtp, Providers.username(provider.username, email), source, provider)

    // ------------------------------------------------------------------ MX-based

    /**
     * Given a mail host found in MX records, produce settings for the hosted domain.
     * Known hosts route through their own provider entry; MXroute hosts serve both
     * protocols on their own name. Unknown hosts yield null.
     */
    internal fun byMx(host: String, email: String): Discovered? {
        if (!host.endsWith(".mxrouting.net") && !host.endsWith(".mxlogin.com")) {
            return when {
                host.endsWith(".google.com") || host.endsWith(".googlemail.com") ->
                    fromProvider(Providers.GMAIL, email, "Google Workspace (from MX)")
                host.endsWith(".protection.outlook.com") || host.endsWith(".outlook.com") ->
                    Discovered(
                        ServerConfig("outlook.office365.com", 993, Security.SSL_TLS),
                        ServerConfig("smtp.office365.com", 587, Security.STARTTLS),
                        email, "Microsoft 365 (from MX)", Providers.OUTLOOK,
                    )
                host.endsWith(".zoho.com") || host.endsWith(".zohomail.com") ->
                    fromProvider(Providers.ZOHO, email, "Zoho Mail (from MX)")
                host.endsWith(".zoho.eu") ->
                    Discovered(
                        ServerConfig("imap.zoho.eu", 993, Security.SSL_TLS),
                        ServerConfig("smtp.zoho.eu", 465, Security.SSL_TLS),
                        email, "Zoho Mail EU (from MX)", Providers.ZOHO,
                    )
                host.endsWith(".messagingengine.com") ->
                    fromProvider(Providers.FASTMAIL, email, "Fastmail (from MX)")
                host.endsWith(".yahoodns.net") ->
                    fromProvider(Providers.YAHOO, email, "Yahoo Mail (from MX)")
                host.endsWith(".mail.icloud.com") ->
                    fromProvider(Providers.ICLOUD, email, "iCloud custom domain (from MX)")
                else -> null
            }
        }
        // MXroute host: normalize "x-relay.mxrouting.net" type names to the
        // canonical host IMAP/SMTP share.
        val base = when {
            host.endsWith(".mxrouting.net") -> host.substringBefore("-relay")
                .let { if (it.endsWith(".mxrouting.net")) it else "$it.mxrouting.net" }
            else -> host
        }
        return Discovered(
            imap = ServerConfig(base, 993, Security.SSL_TLS),
            smtp = ServerConfig(base, 465, Security.SSL_TLS),
            username = email,
            source = "MXroute mail host (from your domain's MX record)",
            provider = if (base == Presets.OMNIWEB_IMAP.host) Providers.OMNIWEB else null,
        )
    }

    companion object {
        /** Reduces a host to its last two labels, or three when the last two are a listed suffix. */
        fun baseDomain(host: String): String {
            val labels = host.trimEnd('.').split('.')
            if (labels.size <= 2) return host
            val lastTwo = labels.takeLast(2).joinToString(".")
            val secondLevel = setOf("co.uk", "org.uk", "com.au", "co.nz", "co.jp", "co.za", "com.br")
            return if (lastTwo in secondLevel)
                labels.takeLast(3).joinToString(".") else lastTwo
        }
        /** Parse a Mozilla autoconfig XML document into a [Discovered]. */
        fun parseAutoconfig(xml: String, email: String): Discovered? = runCatching {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            factory.isExpandEntityReferences = false
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))

            val imap = servers(doc, email, "incomingServer", typeWanted = "imap").firstOrNull() ?: return@runCatching null
            val smtp = servers(doc, email, "outgoingServer", typeWanted = "smtp").firstOrNull() ?: return@runCatching null
            Discovered(imap.first, smtp.first, imap.second, "autoconfig")
        }.getOrNull()

        /** Servers of one kind, usable ones only (known socket type + port + hostname), best security first. */
        private fun servers(doc: Document, email: String, tag: String, typeWanted: String):
                List<Triple<ServerConfig, String, Security>> {
            val nodes = doc.getElementsByTagName(tag)
            return (0 until nodes.length).map { nodes.item(it) as Element }
                .filter { it.getAttribute("type").equals(typeWanted, ignoreCase = true) }
                .mapNotNull { s ->
                    val secText = childText(s, "socketType").uppercase()
                    val security = when (secText) {
                        "SSL" -> Security.SSL_TLS; "STARTTLS" -> Security.STARTTLS; else -> null
                    } ?: return@mapNotNull null
                    val port = childText(s, "port").toIntOrNull() ?: return@mapNotNull null
                    val host = childText(s, "hostname")
                    if (host.isEmpty()) return@mapNotNull null
                    Triple(ServerConfig(host.expand(email), port, security), childText(s, "username").ifEmpty { "%EMAILADDRESS%" }.expand(email), security)
                }
                .sortedBy { if (it.third == Security.SSL_TLS) 0 else 1 }
        }

        private fun childText(parent: Element, tag: String): String =
            parent.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()

        private fun String.expand(email: String): String =
            replace("%EMAILADDRESS%", email)
                .replace("%EMAILLOCALPART%", email.substringBefore('@'))
                .replace("%EMAILDOMAIN%", email.substringAfter('@'))
    }
}
