package com.telvovel.ezmail.core

import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.internet.ContentType
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimePart
import jakarta.mail.internet.MimeUtility
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pure JavaMail parsing: MIME tree walk → plain/HTML body + attachment list with stable paths. */
object MimeParser {

    private const val MAX_TEXT = 2_000_000

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; 0 ms formats as
     * "Thu, Jan 1, 1970 at 12:00 AM" in a UTC default zone.
     */
    private val DATE = ThreadLocal.withInitial { SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm a", Locale.US) }

    fun parse(m: Message): ParsedMessage {
        fun addrs(addresses: Array<jakarta.mail.Address>?): List<Address> =
            (addresses ?: emptyArray()).mapNotNull { Address.from(it) }

        val texts = mutableListOf<String>()
        val htmls = mutableListOf<String>()
        val atts = mutableListOf<AttachmentInfo>()
        // The root path is empty so its children are numbered "0", "1", and so on.
        walk(m, "", texts, htmls, atts, inAlternative = false)
        // getReplyTo() falls back to From, so it is only read when the header is actually present.
        val replyToHeader = (m as? MimeMessage)?.getHeader("Reply-To")
        // Bodies are joined with a blank line, HTML with <hr>, then cut to MAX_TEXT characters.
        return ParsedMessage(
            messageId = (m as? MimeMessage)?.messageID,
            inReplyTo = m.getHeader("In-Reply-To")?.firstOrNull()?.trim(),
            references = m.getHeader("References")?.firstOrNull()
                ?.let { r -> Regex("<[^>]+>").findAll(r).map { it.value }.toList() } ?: emptyList(),
            subject = runCatching { m.subject }.getOrNull()?.let { decodeHeader(it) } ?: "",
            from = addrs(runCatching { m.from }.getOrNull()),
            replyTo = if (replyToHeader == null) emptyList()
                else addrs(runCatching { (m as MimeMessage).replyTo }.getOrNull()),
            to = addrs(runCatching { m.getRecipients(Message.RecipientType.TO) }.getOrNull()),
            cc = addrs(runCatching { m.getRecipients(Message.RecipientType.CC) }.getOrNull()),
            sentDateMs = runCatching { m.sentDate?.time }.getOrNull(),
            text = texts.ifEmpty { null }?.joinToString("\n\n")?.take(MAX_TEXT),
            html = htmls.ifEmpty { null }?.joinToString("<hr>")?.take(MAX_TEXT),
            attachments = atts,
        )
    }

    private fun decodeHeader(s: String?): String? =
        s?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) }

    /**
     * Walks the MIME tree, collecting body text and HTML and recording every other leaf as an
     * attachment. Paths are dot-separated zero-based child indices; a single-part message is "0".
     *
     * Inside a multipart/alternative only the first plain and the first HTML part are taken as
     * body text; nested multiparts there are walked, other alternatives are skipped.
     */
    private fun walk(
        p: Part, path: String,
        texts: MutableList<String>, htmls: MutableList<String>,
        atts: MutableList<AttachmentInfo>, inAlternative: Boolean,
    ) {
        val type = runCatching { ContentType(p.contentType) }.getOrNull()
        // A missing or unparseable Content-Type is handled as text/plain.
        val base = type?.baseType?.lowercase() ?: "text/plain"
        val disposition = runCatching { p.disposition?.lowercase() }.getOrNull()
        val named = fileName(p)

        if (base.startsWith("multipart/")) {
            // A multipart whose content is not a Multipart contributes nothing.
            val mp = p.content as? Multipart ?: return
            if (base == "multipart/alternative") {
                // Only the first plain and the first HTML alternative are extracted.
                var text: String? = null
                var html: String? = null
                for (i in 0 until mp.count) {
                    val bp = mp.getBodyPart(i)
                    val bt = runCatching { ContentType(bp.contentType).baseType.lowercase() }
                        .getOrDefault("text/plain")
                    val cp = child(path, i)
                    when {
                        // Anything else in an alternative, such as a second plain part or a
                        // non-text part, is neither body nor attachment.
                        bt == "text/plain" && text == null && !isAttachment(bp) -> text = readText(bp)
                        bt == "text/html" && html == null && !isAttachment(bp) -> html = readText(bp)
                        // A nested multipart is walked with inAlternative set.
                        bt.startsWith("multipart/") -> walk(bp, cp, texts, htmls, atts, inAlternative = true)
                    }
                }
                // These are added after the loop, so text from nested multiparts lands ahead of
                // this alternative's own text.
                text?.let(texts::add); html?.let(htmls::add)
            } else {
                for (i in 0 until mp.count) walk(mp.getBodyPart(i), child(path, i), texts, htmls, atts, inAlternative)
            }
            return
        }
        // Text is body unless it is an attachment (attachment disposition, or a filename without inline).
        val isTextLeaf = disposition != "attachment" &&
            (named == null || disposition == "inline") &&
            (named == null || base.startsWith("text/")) &&
            base != "message/rfc822" &&
            (base.startsWith("text/") || base.startsWith("multipart/"))
        if (isTextLeaf && base == "text/plain") { texts.add(readText(p)); return }
        if (isTextLeaf && base == "text/html") { htmls.add(readText(p)); return }
        // Other text types, for example text/enriched, are kept as plain body text.
        if (isTextLeaf && base.startsWith("text/")) { texts.add(readText(p)); return }

        // Angle brackets are stripped so the ID matches "cid:" references in HTML.
        val cid = runCatching { p.getHeader("Content-ID")?.firstOrNull()?.trim()?.removePrefix("<")?.removeSuffix(">") }.getOrNull()
        // A single-part message is reported as "0".
        atts.add(
            AttachmentInfo(
                partPath = path.ifEmpty { "0" },
                fileName = named ?: defaultName(base, atts.size),
                mimeType = base,
                size = estimateSize(p),
                contentId = cid,
                inline = disposition == "inline" || (disposition == null && cid != null),
            )
        )
    }

    /** Child section number: first child appends 0, each following sibling appends 1, 2, … */
    private fun child(path: String, i: Int): String = if (path.isEmpty()) "$i" else "$path.$i"

    /**
     * A null disposition or a failing lookup counts as not an attachment.
     */
    private fun isAttachment(p: Part): Boolean =
        runCatching { p.disposition.equals(Part.ATTACHMENT, ignoreCase = true) }.getOrDefault(false)

    private fun fileName(p: Part): String? {
        val raw = runCatching { p.fileName }.getOrNull() ?: return null
        // decodeHeader returns its input when decoding fails, so it is non-null here.
        val decoded = decodeHeader(raw) ?: return null
        // Strip path separators AND Windows-illegal chars (a ':' could make a drive-relative name).
        return decoded.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").trim().ifEmpty { null }
    }

    /**
     * n is the attachment count before this one is added, so the first unnamed PDF becomes
     * "file-1.pdf".
     */
    private fun defaultName(base: String, n: Int): String = when (base) {
        "application/pdf" -> "file-${n + 1}.pdf"
        "image/png" -> "image-${n + 1}.png"
        "image/jpeg" -> "image-${n + 1}.jpg"
        "message/rfc822" -> "message-${n + 1}.eml"
        else -> "attachment-${n + 1}"
    }

    /** Approximate decoded size from encoded size + Content-Transfer-Encoding. */
    private fun estimateSize(p: Part): Long {
        // An unknown size is reported as -1 and passed on as -1.
        val raw = runCatching { p.size }.getOrDefault(-1)
        if (raw < 0) return -1L
        val enc = runCatching { (p as? MimePart)?.encoding?.lowercase() }.getOrNull()
        // Base64 carries 3 bytes per 4 characters, so 1368 encoded bytes estimate to 1026; line
        // breaks in the encoding are counted too.
        return if (enc == "base64") raw.toLong() * 3 / 4 else raw.toLong()
    }

    /** Text of a part decoded with its declared charset, with CRLF normalised to LF. */
    fun readText(p: Part): String = readTextRaw(p).replace("\r\n", "\n")

    /** Charset-decoded body text without newline normalisation. */
    private fun readTextRaw(p: Part): String {
        val raw = runCatching { p.content }.getOrNull()
        if (raw is String) return raw
        // use closes the stream; the whole part is read into memory.
        val bytes = (raw as? InputStream ?: p.inputStream).use { it.readBytes() }
        val charset = runCatching { ContentType(p.contentType).getParameter("charset") }.getOrNull()
        return decodeBytes(bytes, charset)
    }

    /** Decodes with the MIME charset if usable, else strict UTF-8, else ISO-8859-1. */
    fun decodeBytes(raw: ByteArray, charset: String?): String {
        val name = charset?.let { runCatching { MimeUtility.javaCharset(it) }.getOrNull() }
        // The return inside runCatching leaves the function on success; an unsupported charset
        // name throws and falls through to the UTF-8 attempt.
        if (name != null) runCatching { return String(raw, Charset.forName(name)) }
        // The decoder from newDecoder reports malformed input instead of replacing it, so invalid
        // UTF-8 throws and falls back to ISO-8859-1, which accepts any byte sequence.
        val strict = Charsets.UTF_8.newDecoder()
        return runCatching { strict.decode(ByteBuffer.wrap(raw)).toString() }
            .getOrElse { String(raw, Charsets.ISO_8859_1) }
    }

    /**
     * Resolve the attachment handle "n.n.n…" (as [parse] produced it) back to its body part,
     * walking siblings and descending into multipart containers.
     */
    fun findPart(root: Part, path: String): Part? {
        // A non-multipart root is its own part "0".
        if (path == "0" && root.contentType?.lowercase()?.startsWith("multipart/") != true) {
            return root
        }
        // Each segment indexes into the current multipart, so "1.0" is the first child of the
        // second child.
        var part: Part = root
        for (seg in path.split('.')) {
            // A non-numeric or empty segment, including an empty path, yields null.
            val index = seg.toIntOrNull() ?: return null
            val mp = part.content as? Multipart ?: return null
            part = index.takeIf { it in 0 until mp.count }
                ?.let { mp.getBodyPart(it) }
                ?: return null
        }
        return part
    }

    fun dateText(ms: Long?): String {
        if (ms == null) return "an unknown date"
        return DATE.get().format(Date(ms))
    }
}
