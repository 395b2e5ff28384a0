package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.Address
import com.telvovel.ezmail.core.HeaderInfo
import android.util.Base64
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.BulkMailActions
import com.telvovel.ezmail.core.FolderRole
import com.telvovel.ezmail.core.KeepMail
import com.telvovel.ezmail.core.LoadOlderResult
import com.telvovel.ezmail.core.MailClient
import com.telvovel.ezmail.core.MailError
import com.telvovel.ezmail.core.OutgoingMail
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Copy of the header under a new folder/uid, with the body fields cleared
fun MessageEntity.headerCopy(folder: String, uid: Long): MessageEntity = copy(
    folder = folder, uid = uid,
    // body columns reset
    textBody = null, htmlBody = null, bodyLoaded = false,
)

/**
 * Reply-to, snippet, threading and body fields keep their defaults, so the entity starts with
 * bodyLoaded false.
 */
fun HeaderInfo.toEntity(folder: String) = MessageEntity(
    folder = folder, uid = uid, messageId = messageId,
    fromAddr = Address.encode(from), toAddr = Address.encode(to), ccAddr = Address.encode(cc),
    subject = subject, dateMs = dateMs,
    seen = seen, flagged = flagged, answered = answered,
    hasAttachments = hasAttachments,
)

/**
 * The single gateway to one account's mail. Owns a connected MailClient and
 * the Room cache, and exposes plain suspend functions.
 *
 * [refreshFolders]/[syncFolder] talk to the server and write Room. Server
 * calls are serialized through a Mutex, so there is one connection per account.
 */
class MailRepository(
    val accountId: String,
    private val accounts: AccountStore,
    private val creds: CredentialStore,
    val db: MailDb,
    private val clientFactory: (AccountConfig, String) -> MailClient,
) {
    private val dao = db.dao()

    private var client: MailClient? = null
    private var clientKey: AccountConfig? = null
    private val lock = Mutex()

    fun account(): AccountConfig =
        accounts.get(accountId) ?: throw MailError.Server("This account was removed.", null)

    /**
     * The lock stays held for the whole server call, so calls for this account run one at a time
     * on one connection. The block is not a suspend function, so it cannot re-enter withClient.
     */
    private suspend fun <T> withClient(block: (MailClient) -> T): T = lock.withLock {
        withContext(Dispatchers.IO) {
            val acct = account()
            // The client is rebuilt whenever the stored account config no longer equals the one it
            // was built from, so edited settings take effect on the next call.
            if (client == null || clientKey != acct) {
                client?.close()
                // A missing password fails as MailError.Auth before any connection is attempted.
                val pass = creds.get(accountId) ?: throw MailError.Auth(null)
                client = clientFactory(acct, pass)
                clientKey = acct
            }
            try {
                block(client!!)
            } catch (e: Throwable) {
                // Only Network and Tls failures drop the client. Other errors keep the connection
                // for the next call. Every failure is rethrown in its mapped form.
                val mapped = MailError.of(e)
                // Transport failures void the pooled connection.
                if (mapped is MailError.Network || mapped is MailError.Tls) {
                    client?.close()
                    client = null
                }
                throw mapped
            }
        }
    }

    /**
     * Takes the same lock, so closing never cuts off a call that is in progress.
     */
    suspend fun closeConnection() = lock.withLock {
        withContext(Dispatchers.IO) { client?.close(); client = null }
    }

    // ---------- folders ----------

    suspend fun refreshFolders() {
        val remote = withClient { it.listFolders() }
        val existing = dao.folders().associateBy { it.fullName }
        remote.forEach { f ->
            val prev = existing[f.fullName]
            // Counters, UIDVALIDITY and the notify baseline carry over from the cached row. A
            // folder that is new gets zeros, which makes its next sync a first pull.
            dao.upsertFolder(
                FolderEntity(
                    fullName = f.fullName,
                    displayName = f.displayName,
                    role = f.role.name,
                    unread = prev?.unread ?: 0,
                    total = prev?.total ?: 0,
                    uidValidity = prev?.uidValidity ?: 0,
                    lastNotifiedUid = prev?.lastNotifiedUid ?: 0,
                ),
            )
        }
        // Drop folders that are no longer on the server.
        dao.deleteFoldersExcept(remote.map { it.fullName }.ifEmpty { listOf("INBOX") })
    }

    // ---------- sync ----------

    /**
     * Fetch headers and merge into Room. Normally only headers above the
     * highest cached UID are fetched; the dated window is fetched on first
     * open or when [fillWindow] re-seeds it. Returns new unseen messages
     * (for notifications) and rebinds the cache on UIDVALIDITY change.
     */
    suspend fun syncFolder(
        folder: String,
        fillWindow: Boolean = false,
        keep: KeepMail = account().keepMail,
        headerCap: Int = MailClient.DEFAULT_WINDOW_CAP,
        nowMs: Long = System.currentTimeMillis(),
    ): List<MessageEntity> {
        var entity = dao.folder(folder)
        val hasCache = dao.messageCount(folder) > 0
        val maxUid = dao.maxUid(folder) ?: 0L
        // A zero UIDVALIDITY or an empty cache counts as never synced, so the dated window is
        // fetched instead of a delta.
        val firstPull = entity == null || entity.uidValidity == 0L || !hasCache

        var res = withClient { c ->
            if (firstPull || fillWindow) {
                c.fetchHeadersSince(folder, keep.sinceDate(nowMs), headerCap)
            } else {
                c.fetchNewHeaders(folder, maxUid)
            }
        }

        // UIDVALIDITY change invalidates every cached UID: rebind fully.
        if (entity != null && entity.uidValidity != 0L && entity.uidValidity != res.uidValidity) {
            dao.clearFolder(folder)
            dao.clearAttachments(folder)
            // With entity cleared, sameValidity below is false, so the rebind notifies nothing.
            entity = null
            res = withClient { it.fetchHeadersSince(folder, keep.sinceDate(nowMs), headerCap) }
        }

        val incoming = res.headers.map { it.toEntity(folder) }
        dao.insertIgnore(incoming)
        // Flags for already-cached rows change server-side without new UIDs;
        // reconcile by UID so deltas and windows both pick them up.
        incoming.forEach { h ->
            dao.updateFlags(folder, h.uid, h.seen, h.flagged, h.answered)
        }

        val topUid = incoming.maxOfOrNull { it.uid } ?: 0L
        val effectiveMax = maxOf(topUid, dao.maxUid(folder) ?: 0L)

        // Notify only on UIDs the folder record hasn't seen before.
        val sameValidity = entity != null && entity.uidValidity == res.uidValidity
        val baseline = if (sameValidity) entity!!.lastNotifiedUid else 0L
        val fresh = if (sameValidity) {
            incoming.filter { it.uid > baseline && !it.seen }
        } else {
            emptyList() // validity changed: bootstrap silently, no storm
        }
        // The baseline also moves up to uidNext-1. With baseline 100, unseen incoming UIDs 101 and
        // 102, and uidNext 130, both are returned and lastNotifiedUid becomes 129.
        val newLast = maxOf(effectiveMax, baseline, res.uidNext - 1)

        dao.upsertFolder(
            FolderEntity(
                fullName = folder,
                displayName = entity?.displayName
                    ?: if (folder.equals("INBOX", true)) "Inbox" else folder,
                role = entity?.role ?: if (folder.equals("INBOX", true)) "INBOX" else "OTHER",
                unread = res.unread,
                total = res.total,
                uidValidity = res.uidValidity,
                lastNotifiedUid = newLast,
            ),
        )
        return fresh
    }

    /**
     * Fetch the next page of older headers (older than the oldest cached UID)
     * and merge them. Returns the added count and the new exhaustion flag.
     */
    suspend fun loadOlder(folder: String, batch: Int = MailClient.DEFAULT_OLDER_BATCH): LoadOlderResult {
        // With nothing cached, this returns the seeded cache count as the added count.
        val beforeUid = dao.minUid(folder) ?: run {
            // Nothing cached: seed from open through the keep window.
            syncFolder(folder, fillWindow = true)
            val f = dao.folder(folder)
            val total = f?.total ?: 0
            val cached = dao.messageCount(folder)
            return LoadOlderResult(cached, total == 0 || cached >= total)
        }
        val res = withClient { it.fetchHeadersOlderThan(folder, beforeUid, batch) }
        val incoming = res.headers.map { it.toEntity(folder) }
        val before = dao.messageCount(folder)
        dao.insertIgnore(incoming)
        incoming.forEach { h -> dao.updateFlags(folder, h.uid, h.seen, h.flagged, h.answered) }
        // The count difference leaves out rows that insertIgnore skipped as duplicates.
        val added = dao.messageCount(folder) - before
        val cached = dao.messageCount(folder)
        dao.folder(folder)?.let {
            dao.upsertFolder(
                it.copy(
                    unread = res.unread,
                    total = res.total,
                    uidValidity = res.uidValidity,
                ),
            )
        }
        // Exhausted when the pull came back empty or we've reached total.
        val exhausted = incoming.isEmpty() || cached >= res.total ||
            (dao.minUid(folder) ?: 0L) <= 1L
        return LoadOlderResult(added, exhausted)
    }

    /** Syncs the inbox (and optionally one more folder), then flushes the outbox. */
    suspend fun sync(
        refreshFolderList: Boolean = false,
        alsoFolder: String? = null,
        fillWindow: Boolean = false,
    ): SyncResult = try {
        // An INBOX role row is needed to pick the folder below, so the folder list is loaded when
        // it is missing.
        if (refreshFolderList || dao.folders().none { it.role == "INBOX" }) {
            refreshFolders()
        }
        val inbox = dao.folders().firstOrNull { it.role == "INBOX" }?.fullName ?: "INBOX"
        // Only the inbox's new messages are returned. New messages in alsoFolder are merged but
        // not reported.
        val fresh = syncFolder(inbox, fillWindow = fillWindow)
        if (alsoFolder != null && alsoFolder != inbox) {
            syncFolder(alsoFolder, fillWindow = fillWindow)
        }
        flushOutbox()
        SyncResult(accountId, fresh)
    } catch (e: Throwable) {
        // Failures are reported in the result rather than thrown.
        SyncResult(accountId, emptyList(), error = MailError.of(e))
    }

    // ---------- message body ----------

    /** Ensure the body is cached (fetching it on first open) and return the row. */
    suspend fun openMessage(folder: String, uid: Long, markRead: Boolean = true): MessageEntity? {
        var msg = dao.message(folder, uid) ?: return null
        if (!msg.bodyLoaded) {
            val full = withClient { it.fetchMessage(folder, uid) }
            dao.setBody(
                folder, uid, full.text, full.html, full.snippet,
                Address.encode(full.replyTo),
                full.inReplyTo, full.references.joinToString(" "),
            )
            val rows = full.attachments.map {
                AttachmentEntity(
                    folder, uid, it.partPath, it.fileName,
                    it.mimeType, it.size, it.contentId, it.inline,
                )
            }.map { row ->
                // Embed small inline images as a data: URI. Bigger inline
                // parts stay savable attachments.
                if (row.inline && row.contentId != null &&
                    row.mimeType.startsWith("image/") && row.size in 0..400_000
                ) {
                    // Each image is fetched in its own withClient call. If a fetch fails, that row
                    // is stored without data instead of failing the open.
                    val bytes = runCatching {
                        val out = ByteArrayOutputStream()
                        withClient { it.saveAttachment(folder, uid, row.partPath, out) }
                        out.toByteArray()
                    }.getOrNull()
                    if (bytes != null) {
                        row.copy(
                            dataUri = "data:${row.mimeType};base64," +
                                Base64.encodeToString(bytes, Base64.NO_WRAP),
                        )
                    } else row
                } else row
            }
            dao.upsertAttachments(rows)
            // Re-read so the bodyLoaded check and the seen check below use the stored row.
            msg = dao.message(folder, uid)!!
        }
        if (markRead && !msg.seen) {
            setSeen(folder, listOf(uid), true)
        }
        return dao.message(folder, uid)
    }

    // ---------- flags ----------

    suspend fun setSeen(folder: String, uids: List<Long>, seen: Boolean) {
        dao.setSeen(folder, uids, seen) // optimistic
        try {
            withClient { it.setSeen(folder, uids, seen) }
        } catch (e: Throwable) {
            // Reverts the optimistic write by setting the opposite value, then rethrows.
            dao.setSeen(folder, uids, !seen)
            throw e
        }
    }

    // ---------- destructive ----------

    suspend fun delete(folder: String, uids: List<Long>) {
        val trash = roleFolder(FolderRole.TRASH)
        // The server goes first. If it throws, the cache keeps the messages.
        withClient { it.delete(folder, uids, trash) }
        dao.deleteMessages(folder, uids)
        dao.deleteAttachments(folder, uids)
    }

    suspend fun move(folder: String, uids: List<Long>, target: String) {
        // Target must be a cached folder of this account.
        if (dao.folder(target) == null) {
            throw MailError.Isolation("\"$target\" isn't a folder in this account.")
        }
        withClient { it.move(folder, uids, target) }
        dao.deleteMessages(folder, uids)
        dao.deleteAttachments(folder, uids)
    }

    // ---------- bulk ops ----------

    /**
     * Move [uids] in chunks of [batchSize], deleting each committed chunk from
     * the cache immediately so progress survives any failure. Each moved
     * message with a known target UID gets a local record in the target,
     * which makes the operation undoable.
     *
     * Throws only when the source equals the target or the target isn't a
     * folder of this account; otherwise the returned [MoveOutcome] says how
     * far it got.
     */
    suspend fun moveBatched(
        folder: String,
        uids: List<Long>,
        target: String,
        batchSize: Int = BulkMailActions.BATCH_SIZE,
    ): MoveOutcome {
        // The lambda itself throws, so callers get MailError.Server and not
        // IllegalArgumentException.
        require(folder != target) {
            throw MailError.Server("Those messages are already in that folder.", null)
        }
        if (dao.folder(target) == null) {
            throw MailError.Isolation("\"$target\" isn't a folder in this account.")
        }
        // Snapshot the source rows for undo records.
        val originals = dao.messages(folder, uids).associateBy { it.uid }
        val moved = linkedMapOf<Long, Long?>()

        var remaining = uids.distinct()
        // A size of 0 or less becomes 1. Otherwise take(0) would never shrink remaining and the
        // loop would never end. For 60 UIDs at size 25, the chunks are 25, 25 and 10.
        val size = batchSize.coerceAtLeast(1)
        var error: Throwable? = null
        while (remaining.isNotEmpty()) {
            val chunk = remaining.take(size)
            try {
                val map = withClient { it.moveWithUids(folder, chunk, target) }
                moved.putAll(map)
                // Chunk is server-committed: drop it AND its bodies now so a
                // later failure or cancellation never loses this progress.
                dao.deleteMessages(folder, chunk)
                dao.deleteAttachments(folder, chunk)
                // Seed the target with what we know; the folder's next header
                // sync reconciles these records by UID.
                val headers = map.mapNotNull { (src, dst) ->
                    dst?.let { originals[src]?.headerCopy(target, it) }
                }
                dao.insertIgnore(headers)
                remaining = remaining.drop(chunk.size)
            } catch (e: Throwable) {
                error = e
                // The first failure stops the loop. remaining still holds the failed chunk and
                // everything after it.
                break
            }
        }
        return MoveOutcome(
            accountId = accountId,
            from = folder,
            target = target,
            moved = moved,
            originals = originals,
            remaining = remaining,
            error = error?.let { MailError.of(it) },
        )
    }

    /**
     * Undo a (partial) move: messages with a known target UID are moved back
     * to [MoveOutcome.from] directly; the others are found by Message-ID in
     * the target. Local records are restored under their new source UIDs and
     * a source re-sync follows. Returns the count of messages restored.
     */
    suspend fun undoMove(outcome: MoveOutcome): Int {
        if (outcome.accountId != accountId) {
            throw MailError.Isolation("That undo belongs to another account.")
        }
        val (known, needsLookup) = BulkMailActions.planMoveBack(outcome.moved)
        // Message-IDs are looked up only for messages without a known target UID. If there are
        // none, no server call is made.
        val resolvedDest = needsLookup
            .mapNotNull { id -> outcome.originals[id]?.messageId }
            .takeIf { it.isNotEmpty() }
            ?.let { ids ->
                withClient { it.uidsByMessageId(outcome.target, ids) }.values.toList()
            }
            .orEmpty()

        val destUids = (known + resolvedDest).distinct().sorted()
        if (destUids.isEmpty()) return 0

        // dest uid -> original source uid, to find each message's snapshot.
        val byDest = linkedMapOf<Long, Long>()
        // The inverse of moved: it maps a target UID back to the snapshot's source UID.
        outcome.moved.forEach { (src, dest) -> if (dest != null) byDest[dest] = src }

        var restored = 0
        for (chunk in destUids.chunked(BulkMailActions.BATCH_SIZE)) {
            val back = withClient { it.moveWithUids(outcome.target, chunk, outcome.from) }
            // Counts the entries the server returned for the chunk, including ones whose new UID
            // is null.
            restored += back.size
            // Pull the restored copies out of the target's cache...
            dao.deleteMessages(outcome.target, chunk)
            dao.deleteAttachments(outcome.target, chunk)
            // ...and put a source record under each new source uid, with
            // headers from the snapshot taken before the move.
            val rows = back.mapNotNull { (dest, newUid) ->
                newUid?.let { uid ->
                    byDest[dest]?.let { src -> outcome.originals[src]?.headerCopy(outcome.from, uid) }
                }
            }
            dao.insertIgnore(rows)
        }
        // Authoritative pass: reconcile the source with the server.
        runCatching { syncFolder(outcome.from) }
        return restored
    }

    suspend fun setFlagged(folder: String, uids: List<Long>, flagged: Boolean) {
        // Snapshot taken before the write, so a rollback restores each row's own previous flags
        // and not a blanket opposite.
        val before = dao.messages(folder, uids)
        dao.setFlagged(folder, uids, flagged)
        try {
            for (chunk in uids.chunked(BulkMailActions.BATCH_SIZE)) {
                withClient { it.setFlagged(folder, chunk, flagged) }
            }
        } catch (e: Throwable) {
            before.forEach { dao.updateFlags(folder, it.uid, it.seen, it.flagged, it.answered) }
            throw e
        }
    }

    // ---------- search ----------

    /** Local hits from the cache. */
    suspend fun searchLocal(folder: String, q: String): List<MessageEntity> {
        if (q.isBlank()) return emptyList()
        // Stripping % and _ keeps user text from acting as LIKE wildcards. For example, "a_b%"
        // becomes "%ab%".
        val like = "%" + q.replace("%", "").replace("_", "") + "%"
        return dao.searchLocal(folder, like)
    }

    /** Server-side search; results merge into the cache. */
    suspend fun search(folder: String, q: String): List<MessageEntity> {
        if (q.isBlank()) return emptyList()
        val res = withClient { it.search(folder, q) }
        val incoming = res.map { it.toEntity(folder) }
        // Hits that are already cached keep their rows but get their flags updated from the
        // server.
        dao.insertIgnore(incoming)
        incoming.forEach { h -> dao.updateFlags(folder, h.uid, h.seen, h.flagged, h.answered) }
        return incoming
    }

    // ---------- attachments ----------

    suspend fun saveAttachment(folder: String, uid: Long, partPath: String, out: OutputStream): Long =
        withClient { it.saveAttachment(folder, uid, partPath, out) }

    /**
     * Save every non-inline, non-embedded attachment of a cached message into
     * [dir], returning their files in order. Used to forward the original's
     * attachments.
     */
    suspend fun attachmentsForForward(folder: String, uid: Long, dir: File): List<File> {
        dir.mkdirs()
        return dao.attachments(folder, uid)
            .filterNot { it.inline && it.contentId != null }
            .mapIndexed { i, a ->
                val safe = a.fileName.replace(Regex("""[^A-Za-z0-9._ -]"""), "_").take(80)
                // The index prefix keeps files apart when two names sanitize to the same string.
                val target = File(dir, "${i}_$safe")
                target.outputStream().use { saveAttachment(folder, uid, a.partPath, it) }
                target
            }
    }

    // ---------- send ----------

    suspend fun roleFolder(role: FolderRole): String? =
        dao.folders().firstOrNull { it.role == role.name }?.fullName

    suspend fun send(out: OutgoingMail): SendResult {
        val sent = roleFolder(FolderRole.SENT) ?: "Sent"
        // The message is built to bytes before sending, so a queued item is the exact message that
        // was attempted.
        val raw = withClient { c ->
            c.toBytes(c.build(out))
        }
        try {
            withClient { it.sendRaw(raw, sent) }
            return SendResult.Sent
        } catch (e: MailError) {
            // Non-retryable failures reach the caller and are not queued.
            if (!e.retryable) throw e
            // Retryable failure: queue the built raw for the next flush.
            dao.queue(
                OutboxEntity(
                    raw = raw,
                    subject = out.subject,
                    toSummary = out.to.joinToString { it.email },
                    createdAt = System.currentTimeMillis(),
                ),
            )
            return SendResult.Queued(e.message ?: "offline")
        }
    }

    /** Try to send the outbox in FIFO order. Returns how many went out. */
    suspend fun flushOutbox(): Int {
        var sent = 0
        val sentFolder = roleFolder(FolderRole.SENT) ?: "Sent"
        for (item in dao.outbox()) {
            try {
                withClient { it.sendRaw(item.raw, sentFolder) }
                dao.unqueue(item.id)
                sent++
            } catch (e: MailError) {
                dao.failed(item.id, e.message ?: "error")
                // A non-retryable failure marks only that item and the pass moves on. A retryable
                // one ends the pass, leaving later items queued in order.
                if (e.retryable) break // still offline: stop the pass
            }
        }
        return sent
    }

    /** Credential test with a throwaway client. */
    suspend fun testLogin(acct: AccountConfig, password: String) {
        // Uses its own client outside the lock, leaving the pooled connection untouched.
        withContext(Dispatchers.IO) {
            clientFactory(acct, password).use { it.testLogin() }
        }
    }
}
