/*
 * Gives one mail account IMAP reading, folder management and SMTP sending through a single client.
 * One Session is built at construction from the account's host, port, security and timeout
 * settings, and it serves both protocols. One IMAPStore is cached and reconnected lazily by
 * store(). Folder reads go through withFolder, batch-fetch envelope data with envelopeProfile and
 * turn each message into a HeaderInfo via header, returning a FolderSnapshot; mutations open the
 * folder read-write and act by UID. build, send and appendTo compose outgoing MIME, hand it to a
 * short-lived SMTP transport and file a copy in a Sent folder.
 */
package com.telvovel.ezmail.core

import jakarta.activation.DataHandler
import jakarta.activation.DataSource
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimeUtility
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.HeaderTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.ReceivedDateTerm
import jakarta.mail.search.RecipientStringTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.Properties

import javax.net.ssl.SSLSocketFactory

import kotlin.math.max

import org.eclipse.angus.mail.imap.IMAPFolder
import org.eclipse.angus.mail.imap.IMAPStore

/**
 * IMAP + SMTP against one account.
 *
 * The IMAP store connection is kept and reused across calls. Every mail call is
 * funnelled through [wrap], which converts failures with [MailError.of].
 */
class MailClient(
    val account: AccountConfig,
    private val password: String,
    private val timeoutMs: Int = 30_000,
    /** Optional socket factory (for example one with a private trust store); server identity is still checked. */
    private val sslSocketFactory: SSLSocketFactory? = null,
    /** When false, moves always use COPY + DELETED + EXPUNGE even if the server supports MOVE. */
    private val allowMoveCommand: Boolean = true
) : AutoCloseable {

    /**
     * Cached connection shared by every method; it is null until the first store() call and again
     * after close().
     */
    private var store: IMAPStore? = null
    /**
     * Built once from props() during construction, so account, timeout and socket-factory settings
     * are fixed for the client's lifetime; credentials are not stored in the session but passed to
     * each connect call.
     */
    private val session: Session = Session.getInstance(props(), null).apply { debug = false }

    /**
     * Every server setting is written under both the plain and the implicit-TLS protocol name, so
     * whichever name imapProto() or smtpProto() picks finds its host, port and timeouts.
     */
    private fun props(): Properties = Properties().apply {
        addServerProps("imap", account.imap)
        addServerProps("imaps", account.imap)
        addServerProps("smtp", account.smtp)
        addServerProps("smtps", account.smtp)
        // SMTP authentication is turned on under both names, and mail.smtp.from sets the SMTP
        // envelope sender to the account address.
        put("mail.smtp.auth", "true"); put("mail.smtps.auth", "true")
        put("mail.smtp.from", account.email); put("mail.smtps.from", account.email)
        // Read-only body/attachment loads: do not implicitly mark fetched messages Seen.
        put("mail.imap.peek", "true"); put("mail.imaps.peek", "true")
        // With partial fetch off, a body or attachment is downloaded in one FETCH rather than in
        // fixed-size pieces.
        put("mail.imap.partialfetch", "false"); put("mail.imaps.partialfetch", "false")
        put("mail.imap.fetchsize", "1048576"); put("mail.imaps.fetchsize", "1048576")
        // Non-strict parsing lets address headers that bend RFC 822 syntax still be parsed instead
        // of raising errors.
        put("mail.mime.address.strict", "false")
        // Fixes the name sent in the SMTP EHLO/HELO greeting instead of letting the library look
        // up the local host name.
        put("mail.smtp.localhost", "localhost"); put("mail.smtps.localhost", "localhost")
    }

    /**
     * Applies one ServerConfig under one protocol prefix, and the same timeoutMs covers connect,
     * read and write. Example: proto "imaps" with port 993 yields mail.imaps.port = "993" and
     * mail.imaps.timeout = "30000" at the default timeout.
     */
    private fun Properties.addServerProps(proto: String, s: ServerConfig) {
        put("mail.$proto.host", s.host)
        put("mail.$proto.port", s.port.toString())
        put("mail.$proto.connectiontimeout", timeoutMs.toString())
        put("mail.$proto.timeout", timeoutMs.toString())
        put("mail.$proto.writetimeout", timeoutMs.toString())
        // Any encrypted mode turns on host-name checking of the server certificate, and this still
        // holds when a custom socket factory is supplied.
        if (s.security != Security.NONE) put("mail.$proto.ssl.checkserveridentity", "true")
        // With starttls.required set, the connection fails instead of continuing in plain text
        // when the server doesn't offer the upgrade.
        if (s.security == Security.STARTTLS) {
            put("mail.$proto.starttls.enable", "true")
            put("mail.$proto.starttls.required", "true")
        }
        // SSL_TLS starts TLS from the first byte; imapProto/smtpProto pick the imaps/smtps names
        // for this mode so these keys are the ones read.
        if (s.security == Security.SSL_TLS) put("mail.$proto.ssl.enable", "true")
        // The factory instance itself is stored as the property value, not a class name;
        // Properties accepts any object here.
        sslSocketFactory?.let { put("mail.$proto.ssl.socketFactory", it) }
    }

    /**
     * SSL_TLS maps to the implicit-TLS protocol name; NONE and STARTTLS both use the plain name,
     * and STARTTLS is upgraded through the properties set above.
     */
    private fun imapProto() = if (account.imap.security == Security.SSL_TLS) "imaps" else "imap"
    private fun smtpProto() = if (account.smtp.security == Security.SSL_TLS) "smtps" else "smtp"

    /**
     * Catches Throwable, not only Exception, so every failure raised in block is rethrown as
     * whatever MailError.of returns for it. This includes MailError values that callers throw
     * directly.
     */
    private inline fun <T> wrap(block: () -> T): T =
        try { block() } catch (t: Throwable) { throw MailError.of(t) }

    /** Connected IMAP store; reconnects if the socket died. */
    fun store(): IMAPStore {
        // The cached store is reused only while it reports a live connection; otherwise a new
        // store is created, connected and put in place of the old one.
        val s = store
        if (s != null && s.isConnected) return s
        val fresh = session.getStore(imapProto()) as IMAPStore
        // Host and port are passed explicitly even though the session properties hold the same
        // values.
        fresh.connect(account.imap.host, account.imap.port, account.username, password)
        // Assigned only after connect succeeds, so a failed login leaves the previous disconnected
        // store, or null, in the field.
        store = fresh
        return fresh
    }

    /// ── Setup ───────────────────────────────────────────────────────────────

    fun testLogin() = wrap {
        // Calling store() proves the IMAP login. A separate SMTP transport is then opened, so
        // testLogin returns normally only when both servers accept the credentials.
        store()
        val t = session.getTransport(smtpProto())
        // The transport is closed in finally with close errors ignored, so only connect failures
        // reach wrap.
        try { t.connect(account.smtp.host, account.smtp.port, account.username, password) }
        finally { runCatching { t.close() } }
    }

    fun listFolders(): List<FolderInfo> = wrap {
        // The "*" pattern lists folders at every depth below the root, not just the top level.
        // Each result is cast to IMAPFolder for its attributes and separator.
        val all = store().defaultFolder.list("*").map { it as IMAPFolder }
        // If reading attributes fails, the folder gets an empty set. Attributes are lowercased so
        // roleOf and the \noselect test compare case-insensitively. A folder is kept only if its
        // type allows messages (assumed true when the type can't be read) and it isn't \Noselect.
        val mapped = all.map { f ->
            val attrs = runCatching { f.attributes.toSet() }.getOrDefault(emptySet())
                .map { it.lowercase() }.toSet()
            val full = f.fullName
            FolderInfo(full, prettyName(full, f.separator), roleOf(full, attrs),
                canHoldMessages = runCatching { f.type and Folder.HOLDS_MESSAGES != 0 }.getOrDefault(true)
                    && !attrs.contains("\\noselect"))
        }.filter { it.canHoldMessages }
        // When no listed folder came out as INBOX, a synthetic INBOX entry is put first, so the
        // result always contains an INBOX.
        val withInbox = if (mapped.any { it.role == FolderRole.INBOX })
            mapped else (listOf(FolderInfo("INBOX", "Inbox", FolderRole.INBOX, true)) + mapped)
        // dedupeRoles runs before sorting, so the first folder per role in server listing order
        // keeps the role. Sorting then groups by FolderRole declaration order, with ties broken by
        // case-insensitive display name.
        dedupeRoles(withInbox).sortedWith(compareBy({ it.role.ordinal }, { it.displayName.lowercase() }))
    }

    /** Open a folder, run [block], and close without applying expunges (read-safe). */
    private fun <T> withFolder(name: String, mode: Int = Folder.READ_ONLY, block: (IMAPFolder) -> T): T =
        wrap {
            // The folder is opened before the try, so a failed open needs no close; store() may
            // reconnect at this point.
            val f = (store().getFolder(name) as IMAPFolder).apply { open(mode) }
            // Close errors are swallowed so they can't replace block's result or exception. The
            // isOpen check skips a folder the server has already closed.
            try { block(f) } finally { runCatching { if (f.isOpen) f.close(false) } }
        }

    /** Full header snapshot of one folder (metadata only, no bodies). */
    fun fetchHeaders(folder: String, limit: Int = 50): FolderSnapshot = withFolder(folder) { f ->
        val total = f.messageCount
        // Sequence numbers run 1..total, so the newest limit messages are total-limit+1..total,
        // clamped at 1. Example: total 120 and limit 50 give 71..120; total 30 gives 1..30.
        val messages: Array<Message> = if (total == 0) emptyArray()
            else f.getMessages(max(1, total - limit + 1), total)
        // One batched FETCH loads envelope, flags, content info and UIDs for all chosen messages,
        // so header() avoids a round trip per message.
        f.fetch(messages, envelopeProfile())
        // UIDVALIDITY is returned so a caller can tell whether UIDs it stored earlier still name
        // the same messages.
        val uidValidity = f.uidValidity
        // An unreadable UIDNEXT is reported as -1 and an unreadable unread count as 0, so the
        // snapshot still completes.
        val uidNext = runCatching { f.uidNext }.getOrDefault(-1L)
        val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
        // Headers are ordered newest UID first, whatever order they were fetched in.
        val headers = messages.map { header(f, it) }.sortedByDescending { it.uid }
        FolderSnapshot(uidValidity, uidNext, total, unread, headers)
    }

    /// ── A bounded recent window of a folder.

    /**
     * The bounded recent window: messages received on or after [since], capped at the
     * newest [cap]. A null [since] skips the date filter and just takes the newest [cap]
     * by sequence number.
     */
    fun fetchHeadersSince(folder: String, since: Date?, cap: Int = DEFAULT_WINDOW_CAP): FolderSnapshot =
        withFolder(folder) { f ->
            val total = f.messageCount
            val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
            val uidNext = runCatching { f.uidNext }.getOrDefault(-1L)
            // An empty folder or a non-positive cap yields nothing, and a null since takes the
            // last cap sequence numbers. Otherwise a server SEARCH on received date runs, which
            // IMAP compares by day, and a null result counts as no matches. Matches are sorted by
            // sequence number so takeLast keeps the newest cap; 800 matches with cap 500 keep the
            // last 500.
            val msgs = when {
                total == 0 || cap <= 0 -> emptyArray<Message>()
                since == null -> f.getMessages(max(1, total - cap + 1), total)
                else -> (f.search(ReceivedDateTerm(
                    ComparisonTerm.GE, since)) ?: emptyArray<Message>())
                    .sortedBy { it.messageNumber }.takeLast(cap).toTypedArray()
            }
            // The fetch is skipped for an empty array, so no FETCH is sent without messages.
            if (msgs.isNotEmpty()) f.fetch(msgs, envelopeProfile())
            val uidValidity = f.uidValidity
            val headers = msgs.map { header(f, it) }.sortedByDescending { it.uid }
            FolderSnapshot(uidValidity, uidNext, total, unread, headers)
        }

    /**
     * New headers: messages whose UID is strictly greater than [afterUid], fetched with
     * one UID range (`afterUid+1:*`).
     */
    fun fetchNewHeaders(folder: String, afterUid: Long): FolderSnapshot = withFolder(folder) { f ->
        val total = f.messageCount
        val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
        val uidNext = runCatching { f.uidNext }.getOrDefault(-1L)
        // An afterUid of 0 or less returns no headers rather than the whole folder, so a caller
        // needs a positive UID baseline. IMAP treats * as the highest UID, so afterUid+1:* still
        // matches the newest message even when nothing is newer. The getUID filter removes it:
        // with afterUid 40 and highest UID 40, the server returns message 40 and the filter leaves
        // nothing.
        val msgs: Array<Message> = if (total == 0 || afterUid <= 0L) emptyArray()
            else f.getMessagesByUID(afterUid + 1L, UIDFolder.LASTUID).filterNotNull()
                .filter { f.getUID(it) > afterUid }.toTypedArray()
        if (msgs.isNotEmpty()) f.fetch(msgs, envelopeProfile())
        val uidValidity = f.uidValidity
        val headers = msgs.map { header(f, it) }.sortedByDescending { it.uid }
        FolderSnapshot(uidValidity, uidNext, total, unread, headers)
    }

    /** At most [limit] headers of messages older than [olderThanUid], newest first. */
    fun fetchHeadersOlderThan(
        folder: String, olderThanUid: Long, limit: Int = DEFAULT_OLDER_BATCH,
    ): FolderSnapshot = withFolder(folder) { f ->
        val total = f.messageCount
        val unread = runCatching { f.unreadMessageCount }.getOrDefault(0)
        val uidNext = runCatching { f.uidNext }.getOrDefault(-1L)
        when {
            // Nothing can be older than UID 1, and a non-positive limit asks for nothing. Both
            // return an empty page with the counts still filled in.
            total == 0 || limit <= 0 || olderThanUid <= 1L ->
                snapshot(f, uidNext, total, unread, emptyArray())
            else -> {
                // The anchor's sequence position bounds the page, which is the limit messages just
                // below it.
                val anchor = f.getMessageByUID(olderThanUid)
                val msgs: Array<Message> = if (anchor != null) {
                    // Example: an anchor at sequence 300 with limit 200 gives 100..299, and an
                    // anchor at sequence 1 gives nothing.
                    val upper = anchor.messageNumber - 1
                    if (upper < 1) emptyArray() else f.getMessages(max(1, upper - limit + 1), upper)
                } else {
                    // The anchor message is gone: take the page from the UIDs below it.
                    val older = f.getMessagesByUID(1L, olderThanUid - 1L).filterNotNull()
                    // The UID range 1..olderThanUid-1 finds the messages that remain below a
                    // vanished anchor. Sorting them by sequence number lets takeLast keep the
                    // newest limit of them.
                    if (older.isEmpty()) emptyArray() else
                        older.sortedBy { it.messageNumber }.takeLast(limit).toTypedArray()
                }
                if (msgs.isNotEmpty()) f.fetch(msgs, envelopeProfile())
                snapshot(f, uidNext, total, unread, msgs)
            }
        }
    }

    /**
     * Shared tail of fetchHeadersOlderThan: it reads UIDVALIDITY from the still-open folder and
     * orders headers by descending UID, like the other fetch methods do inline.
     */
    private fun snapshot(
        f: IMAPFolder,
        uidNext: Long,
        total: Int,
        unread: Int,
        msgs: Array<Message>,
    ): FolderSnapshot = FolderSnapshot(
        f.uidValidity, uidNext, total, unread,
        msgs.map { header(f, it) }.sortedByDescending { it.uid },
    )

    /**
     * ENVELOPE covers addresses, subject, dates and Message-ID. FLAGS supplies seen, flagged and
     * answered, and CONTENT_INFO gives content type and size. UID lets getUID answer from the
     * fetched data.
     */
    private fun envelopeProfile() = FetchProfile().apply {
        add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO); add(UIDFolder.FetchProfileItem.UID)
    }
    /**
     * The getter runs inside runCatching, so an unparseable or absent header gives an empty list;
     * entries for which Address.from returns null are dropped.
     */
    private fun addresses(block: () -> Array<jakarta.mail.Address>?): List<Address> =
        (runCatching(block).getOrNull() ?: emptyArray()).mapNotNull { Address.from(it) }

    /**
     * Most fields are read defensively, so one bad header gives a null Message-ID, an empty
     * subject or size -1 instead of failing the whole batch.
     */
    private fun header(f: IMAPFolder, m: Message): HeaderInfo {
        val mm = m as MimeMessage
        // An unreadable content type becomes "", which makes hasAttachments false.
        val ct = runCatching { mm.contentType.lowercase() }.getOrDefault("")
        return HeaderInfo(
            uid = f.getUID(m),
            messageId = runCatching { mm.messageID }.getOrNull(),
            from = addresses { mm.from }, to = addresses { mm.getRecipients(Message.RecipientType.TO) },
            cc = addresses { mm.getRecipients(Message.RecipientType.CC) },
            subject = runCatching { mm.subject }.getOrNull() ?: "",
            dateMs = (runCatching { mm.receivedDate }.getOrNull()
                ?: runCatching { mm.sentDate }.getOrNull() ?: Date(0)).time,
            seen = mm.isSet(Flags.Flag.SEEN), flagged = mm.isSet(Flags.Flag.FLAGGED),
            answered = mm.isSet(Flags.Flag.ANSWERED),
            hasAttachments = ct.startsWith("multipart/mixed") ||
                ct.startsWith("application/") || ct.startsWith("multipart/report"),
            size = runCatching { mm.size }.getOrDefault(-1))
    }

    /// ── Bodies & attachments (loaded on demand) ─────────────────────────────

    fun fetchMessage(folder: String, uid: Long): ParsedMessage = withFolder(folder) { f ->
        val m = f.getMessageByUID(uid) ?: throw MailError.Server("That message is no longer on the server.", null)
        // Copying into a new MimeMessage downloads the whole message once while the folder is
        // open, so MimeParser works on local data after withFolder closes the folder.
        MimeParser.parse(MimeMessage(m as MimeMessage))
    }

    fun fetchRaw(folder: String, uid: Long): ByteArray = withFolder(folder) { f ->
        val m = f.getMessageByUID(uid) ?: throw MailError.Server("That message is no longer on the server.", null)
        // The full raw message is held in memory, so memory use grows with the message size.
        val out = ByteArrayOutputStream(); (m as MimeMessage).writeTo(out); out.toByteArray()
    }

    /**
     * Returns the byte count from copyTo. out is written but not closed, so the caller keeps
     * ownership of it.
     */
    fun saveAttachment(folder: String, uid: Long, partPath: String, out: OutputStream): Long =
        withFolder(folder) {
            val m = it.getMessageByUID(uid) ?: throw MailError.Server("That message is no longer on the server.", null)
            // partPath is resolved by MimeParser.findPart against a local copy of the whole
            // message, the same kind of copy fetchMessage parses.
            val mm = MimeMessage(m as MimeMessage)
            val part = MimeParser.findPart(mm, partPath)
                ?: throw MailError.Server("Attachment not found.", null)
            // The part's input stream yields decoded content, so transfer encodings such as base64
            // are removed before bytes reach out.
            part.inputStream.use { ins -> ins.copyTo(out) }
        }

    /// ── Mutations via IMAP flags / moves ────────────────────────────────────

    fun setSeen(folder: String, uids: List<Long>, seen: Boolean) =
        setFlag(folder, uids, Flags.Flag.SEEN, seen)

    fun setFlagged(folder: String, uids: List<Long>, on: Boolean) =
        setFlag(folder, uids, Flags.Flag.FLAGGED, on)

    /**
     * UIDs no longer in the folder come back as null and are dropped. If none remain no STORE is
     * sent; otherwise one call sets or clears the flag on all of them.
     */
    private fun setFlag(folder: String, uids: List<Long>, flag: Flags.Flag, on: Boolean) {
        withFolder(folder, Folder.READ_WRITE) { f ->
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) f.setFlags(msgs, Flags(flag), on)
        }
    }

    /**
     * Same move as moveWithUids, with the UID map discarded.
     */
    fun move(folder: String, uids: List<Long>, target: String) {
        moveWithUids(folder, uids, target)
    }

    /**
     * Move messages and return the source-UID → target-UID map. Uses MOVE when allowed and
     * supported, otherwise COPY + DELETED + EXPUNGE. Target UIDs come from UIDPLUS and are
     * null when the server can't report them.
     */
    fun moveWithUids(folder: String, uids: List<Long>, target: String): Map<Long, Long?> =
        withFolder(folder, Folder.READ_WRITE) { f ->
            require(folder != target) { "same folder" }
            // A same-folder request fails in require before anything else, and that exception goes
            // through wrap like any other. The store used for capability checks is the connection
            // that opened the source folder.
            val store = store()
            val destFolder = store.getFolder(target) as IMAPFolder
            // Checked before any message is touched, so a missing target leaves the source
            // unchanged.
            if (!destFolder.exists()) throw MailError.Server("Folder \"$target\" doesn't exist.", null)
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            // When no requested UID is still present, an empty map is returned and no move is
            // issued.
            if (msgs.isEmpty()) return@withFolder emptyMap()
            // Source UIDs are captured before the move, while the messages are still present in
            // the source folder.
            val sourceUids = msgs.map { f.getUID(it) }
            val hasUidPlus = store.hasCapability("UIDPLUS")
            // MOVE is used only when allowMoveCommand is true and the server advertises MOVE. The
            // UID variants are used only with UIDPLUS, because they return the new UIDs as
            // AppendUID entries.
            val append = if (allowMoveCommand && store.hasCapability("MOVE")) {
                 if (hasUidPlus) f.moveUIDMessages(msgs, destFolder) else {
                     f.moveMessages(msgs, destFolder)
                     null
                 }
            } else {
                // The copy is made first, and the originals are flagged \Deleted and expunged only
                // after the copy call returns. Only these messages are passed to expunge.
                val append = if (hasUidPlus) f.copyUIDMessages(msgs, destFolder) else {
                    f.copyMessages(msgs, destFolder)
                    null
                }
                f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
                f.expunge(msgs)
                append
            }
            // Entry i of the AppendUID array is paired with the i-th source UID. A null array, a
            // missing entry or a non-positive UID maps to null. Example: sources [10, 11] with
            // AppendUIDs [501, 502] give {10→501, 11→502}.
            sourceUids.mapIndexed { index, uid ->
                uid to append?.getOrNull(index)?.uid?.takeIf { it > 0 }
            }.toMap()
        }

    /** Resolve Message-IDs to UIDs in [folder], one IMAP search per id. */
    fun uidsByMessageId(folder: String, messageIds: Collection<String>): Map<String, Long> =
        withFolder(folder) { f ->
            buildMap {
                // Blank IDs are skipped and duplicates are searched once; each remaining ID costs
                // one SEARCH round trip.
                for (id in messageIds.filter { it.isNotBlank() }.distinct()) {
                    // When several messages carry the ID, the last one the search returns is used.
                    // An ID with no match is skipped, so it is absent from the map.
                    val uid = f.search(HeaderTerm("Message-ID", id)).lastOrNull()
                        ?.let { f.getUID(it) } ?: continue
                    put(id, uid)
                }
            }
        }

    /**
     * Messages move to trash only when a trash folder is given, differs from folder and exists on
     * the server. Otherwise they are flagged \Deleted and expunged in place, which removes them
     * from the server.
     */
    fun delete(folder: String, uids: List<Long>, trashFolder: String?) {
        if (trashFolder != null && trashFolder != folder &&
            wrap { store().getFolder(trashFolder).exists() }) { move(folder, uids, trashFolder); return }
        withFolder(folder, Folder.READ_WRITE) { f ->
            val msgs = f.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) { f.setFlags(msgs, Flags(Flags.Flag.DELETED), true); f.expunge(msgs) }
        }
    }

    /** Server-side search across subject, sender, To recipients and body. */
    fun search(folder: String, query: String, limit: Int = 100): List<HeaderInfo> =
        withFolder(folder) { f ->
            val q = query.trim(); if (q.isEmpty()) return@withFolder emptyList()
            // Build an OR-of-terms search.
            val terms = arrayOf<SearchTerm>(
                SubjectTerm(q),
                FromStringTerm(q),
                RecipientStringTerm(Message.RecipientType.TO, q),
                BodyTerm(q))
            // The four terms are ORed, so a match in subject, From, To or body counts; IMAP text
            // search matches substrings case-insensitively. takeLast keeps the last limit matches
            // in server order, and the result is then re-sorted newest date first. An empty or
            // whitespace-only query returns an empty list before any search runs.
            val found = f.search(OrTerm(terms)).takeLast(limit).toTypedArray()
            f.fetch(found, envelopeProfile())
            found.map { header(f, it) }.sortedByDescending { it.dateMs }
        }

    /// ── Folders ─────────────────────────────────────────────────────────────

    fun createFolder(name: String) = wrap {
        // Does nothing when the folder exists; otherwise creates it as a message-holding folder
        // under the name as given.
        val s = store().getFolder(name); if (!s.exists()) s.create(Folder.HOLDS_MESSAGES)
    }

    /// ── Build & send ────────────────────────────────────────────────────────

    fun build(out: OutgoingMail): MimeMessage = wrap {
        // Any one of To, Cc or Bcc is enough, so a Bcc-only message passes this check.
        if (out.to.isEmpty() && out.cc.isEmpty() && out.bcc.isEmpty())
            throw MailError.Server("Add at least one recipient.", null)
        val m = MimeMessage(session)
        // From is the account address with its display name encoded as UTF-8. A blank display name
        // becomes null, so only the bare address appears.
        m.setFrom(InternetAddress(account.email, account.displayName.takeIf { it.isNotBlank() }, "UTF-8"))
        if (account.replyTo.isNotBlank()) m.replyTo = arrayOf(InternetAddress(account.replyTo))
        m.setRecipients(Message.RecipientType.TO, out.to.map { it.toInternet() }.toTypedArray())
        if (out.cc.isNotEmpty()) m.setRecipients(Message.RecipientType.CC, out.cc.map { it.toInternet() }.toTypedArray())
        if (out.bcc.isNotEmpty()) m.setRecipients(Message.RecipientType.BCC, out.bcc.map { it.toInternet() }.toTypedArray())
        // Subject and text bodies use UTF-8, so non-ASCII text is encoded in headers and content.
        m.setSubject(out.subject, "UTF-8")
        m.sentDate = Date()
        out.inReplyTo?.let { m.setHeader("In-Reply-To", it) }
        // The message IDs are joined with spaces and the header is folded. The 12 is the length of
        // "References: ", which already occupies the start of the first line.
        if (out.references.isNotEmpty()) m.setHeader("References", MimeUtility.fold(12, out.references.joinToString(" ")))
        m.setHeader("X-Mailer", "EzMail")
        // Without attachments the body is a single text/plain part. With any attachment, a
        // multipart/mixed holds the text first and then one part per attachment.
        if (out.attachments.isEmpty()) {
            m.setText(out.body, "UTF-8", "plain")
        } else {
            val mp = MimeMultipart("mixed")
            mp.addBodyPart(MimeBodyPart().apply { setText(out.body, "UTF-8", "plain") })
            for (a in out.attachments) {
                // Each attachment is read fully into memory, and its stream is closed before the
                // part is built.
                val data = a.open().use { it.readBytes() }
                mp.addBodyPart(MimeBodyPart().apply {
                    // A blank MIME type falls back to application/octet-stream.
                    dataHandler = DataHandler(BytesSource(data, a.mimeType.ifBlank { "application/octet-stream" }, a.fileName))
                    // The file name is RFC 2047-encoded only when it contains non-ASCII
                    // characters; ASCII names are left as they are.
                    fileName = MimeUtility.encodeText(a.fileName, "UTF-8", null)
                    setDisposition("attachment")
                })
            }
            m.setContent(mp)
        }
        // saveChanges fills derived headers such as Message-ID and the MIME headers before the
        // message is returned, so send can report messageID and toBytes writes complete headers.
        m.saveChanges(); m
    }

    /** RFC822 bytes of a message. */
    fun toBytes(m: MimeMessage): ByteArray {
        // sendRaw can parse bytes written here back into a message for sending.
        val out = ByteArrayOutputStream(); m.writeTo(out); return out.toByteArray()
    }

    /** SMTP-send then best-effort append to the Sent folder. */
    fun send(m: MimeMessage, sentFolder: String?): String = wrap {
        // The identity check runs before any SMTP connection, so a message whose From isn't
        // exactly this account is never transmitted.
        assertOwnIdentity(m)
        val t = session.getTransport(smtpProto())
        try { t.connect(account.smtp.host, account.smtp.port, account.username, password)
            // A new transport is connected for each send and closed afterwards, separate from the
            // cached IMAP store.
            t.sendMessage(m, m.allRecipients) } finally { runCatching { t.close() } }
        // Filing in Sent is best-effort: runCatching swallows failures, so send still returns
        // after the SMTP send succeeds even if the append fails. The stored copy is marked \Seen.
        if (sentFolder != null) runCatching { appendTo(sentFolder, m, seen = true) }
        // For messages from build, this Message-ID was set by saveChanges.
        m.messageID
    }

    /**
     * The raw bytes are parsed into a message bound to this session, then go through the same
     * identity check and Sent append as send.
     */
    fun sendRaw(raw: ByteArray, sentFolder: String?): String =
        send(MimeMessage(session, raw.inputStream()), sentFolder)

    /**
     * The target folder is created if it is missing, so the first append to a new Sent folder also
     * creates it. Setting \Seen changes the passed message object itself.
     */
    fun appendTo(folder: String, m: MimeMessage, seen: Boolean) = wrap {
        val f = store().getFolder(folder)
        if (!f.exists()) f.create(Folder.HOLDS_MESSAGES)
        if (seen) m.setFlag(Flags.Flag.SEEN, true)
        f.appendMessages(arrayOf(m))
    }

    /** Safety net: refuse to send if From isn't this account. */
    private fun assertOwnIdentity(m: MimeMessage) {
        // From entries that aren't InternetAddress are dropped, and a missing From gives an empty
        // list, which fails the check. The comparison is case-insensitive on the whole address,
        // and two From addresses fail even if one of them matches.
        val fromEmails = m.from?.mapNotNull { (it as? InternetAddress)?.address?.lowercase() } ?: emptyList()
        val me = account.email.lowercase()
        if (!(fromEmails.size == 1 && fromEmails[0] == me))
            throw MailError.Isolation("Blocked: this message's From (${fromEmails.joinToString()}) is not ${account.email}.")
    }

    companion object {
        /** Default page size for older-message paging. */
        const val DEFAULT_OLDER_BATCH = 200

        /** Default cap for the recent window. */
        const val DEFAULT_WINDOW_CAP = 500

        /** '/Archive' → "Archive"; 'Folders.Work' → "Work". */
        fun prettyName(full: String, sep: Char): String {
            // A NUL separator means the server has no hierarchy, so the full name is kept. INBOX
            // in any letter case is shown as "Inbox"; "INBOX.Sent" with '.' gives "Sent".
            val s = if (sep != 0.toChar()) full.substringAfterLast(sep) else full
            return if (full.equals("INBOX", true)) "Inbox" else s
        }

        /**
         * Special-use attributes are checked before names, in the order Sent, Trash, Drafts, Junk,
         * Archive. Only after that is the last name segment compared against common folder names.
         */
        fun roleOf(full: String, attrsLower: Set<String>): FolderRole {
            if (full.equals("INBOX", true)) return FolderRole.INBOX
            if (attrsLower.contains("\\sent")) return FolderRole.SENT
            if (attrsLower.contains("\\trash")) return FolderRole.TRASH
            if (attrsLower.contains("\\drafts")) return FolderRole.DRAFTS
            if (attrsLower.contains("\\junk")) return FolderRole.JUNK
            if (attrsLower.contains("\\archive")) return FolderRole.ARCHIVE
            // The tail is cut at '.' and then at '/', whatever the server's separator is;
            // "INBOX.Trash" gives "trash" and "Folders/Sent Items" gives "sent items".
            val tail = full.substringAfterLast('.').substringAfterLast('/').lowercase()
            return when (tail) {
                "sent", "sent items", "sent mail", "sent messages" -> FolderRole.SENT
                "drafts", "draft" -> FolderRole.DRAFTS
                "trash", "deleted", "deleted items", "deleted messages", "bin" -> FolderRole.TRASH
                "junk", "junk e-mail", "junk email", "spam" -> FolderRole.JUNK
                "archive", "archives" -> FolderRole.ARCHIVE
                else -> FolderRole.OTHER
            }
        }

        /** First folder wins per role; later folders with the same role become OTHER. */
        private fun dedupeRoles(list: List<FolderInfo>): List<FolderInfo> {
            // taken.add returns false for a role already seen, which is what demotes later
            // duplicates to OTHER. OTHER is never recorded, so any number of OTHER folders pass
            // through unchanged.
            val taken = HashSet<FolderRole>()
            return list.map { f ->
                val role = f.role
                if (role == FolderRole.OTHER || taken.add(role)) f else f.copy(role = FolderRole.OTHER)
            }
        }

        /**
         * Returns the first folder with the role, or null. On a listFolders result there is at
         * most one folder per role other than OTHER.
         */
        fun roleFolder(folders: List<FolderInfo>, role: FolderRole): String? =
            folders.firstOrNull { it.role == role }?.fullName
    }

    /** Wraps in-memory bytes as a DataSource for outgoing attachments. */
    private class BytesSource(private val data: ByteArray, private val type: String, private val fileName: String)
        : DataSource {
        /**
         * Each call returns a new stream over the same bytes, so the content can be read more than
         * once.
         */
        override fun getInputStream() = data.inputStream()
        /**
         * Writing is refused; this source only supplies content for outgoing parts.
         */
        override fun getOutputStream() = throw IOException("read-only")
        override fun getContentType() = type
        override fun getName() = fileName
    }

    /**
     * Close errors are ignored and the field is cleared either way. The next store() call opens a
     * new connection, so the client can still be used after close.
     */
    override fun close() {
        runCatching { store?.close() }; store = null
    }
}
