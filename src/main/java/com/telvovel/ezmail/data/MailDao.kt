package com.telvovel.ezmail.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MailDao {
    @Upsert suspend fun upsertFolder(folder: FolderEntity)
    @Query("SELECT * FROM folders ORDER BY fullName") fun foldersFlow(): Flow<List<FolderEntity>>
    @Query("SELECT * FROM folders") suspend fun folders(): List<FolderEntity>
    @Query("SELECT * FROM folders WHERE fullName = :name") suspend fun folder(name: String): FolderEntity?

    @Query("SELECT * FROM messages WHERE folder = :folder ORDER BY dateMs DESC")
    fun messagesFlow(folder: String): Flow<List<MessageEntity>>
    @Query("SELECT uid FROM messages WHERE folder = :folder") suspend fun uids(folder: String): List<Long>
    @Query("SELECT * FROM messages WHERE folder = :folder AND uid IN (:uids)") suspend fun messages(folder: String, uids: List<Long>): List<MessageEntity>
    /**
     * A message whose (folder, uid) key already exists is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertIgnore(messages: List<MessageEntity>)
    /**
     * Does nothing when no row has this folder and uid.
     */
    @Query("UPDATE messages SET seen = :seen, flagged = :flagged, answered = :answered WHERE folder = :folder AND uid = :uid")
    suspend fun updateFlags(folder: String, uid: Long, seen: Boolean, flagged: Boolean, answered: Boolean)
    @Query("DELETE FROM messages WHERE folder = :folder AND uid IN (:uids)") suspend fun deleteMessages(folder: String, uids: List<Long>)
    @Query("DELETE FROM messages WHERE folder = :folder") suspend fun clearFolder(folder: String)

    @Query("SELECT * FROM messages WHERE folder = :folder AND uid = :uid") suspend fun message(folder: String, uid: Long): MessageEntity?
    @Query("SELECT * FROM messages WHERE folder = :folder AND uid = :uid") fun messageFlow(folder: String, uid: Long): Flow<MessageEntity?>
    @Query("""UPDATE messages SET textBody = :text, htmlBody = :html, snippet = :snippet,
              replyToAddr = :replyTo, inReplyTo = :inReplyTo, refs = :refs, bodyLoaded = 1
              WHERE folder = :folder AND uid = :uid""")
    suspend fun setBody(folder: String, uid: Long, text: String?, html: String?, snippet: String,
                        replyTo: String, inReplyTo: String?, refs: String)

    @Upsert suspend fun upsertAttachments(attachments: List<AttachmentEntity>)
    @Query("SELECT * FROM attachments WHERE folder = :folder AND uid = :uid")
    fun attachmentsFlow(folder: String, uid: Long): Flow<List<AttachmentEntity>>
    @Query("SELECT * FROM attachments WHERE folder = :folder AND uid = :uid")
    suspend fun attachments(folder: String, uid: Long): List<AttachmentEntity>
    @Query("DELETE FROM attachments WHERE folder = :folder AND uid IN (:uids)")
    suspend fun deleteAttachments(folder: String, uids: List<Long>)
    @Query("DELETE FROM attachments WHERE folder = :folder") suspend fun clearAttachments(folder: String)

    // ---- sync queries -----------------------------------------------------------------------
    /** MAX(uid) of locally-cached messages. */
    @Query("SELECT MAX(uid) FROM messages WHERE folder = :folder") suspend fun maxUid(folder: String): Long?
    /** MIN(uid) of locally-cached messages. */
    @Query("SELECT MIN(uid) FROM messages WHERE folder = :folder") suspend fun minUid(folder: String): Long?
    /** Oldest cached send-date. */
    @Query("SELECT MIN(dateMs) FROM messages WHERE folder = :folder") suspend fun oldestDateMs(folder: String): Long?
    /** Number of cached messages. */
    @Query("SELECT COUNT(*) FROM messages WHERE folder = :folder") suspend fun messageCount(folder: String): Int

    /**
     * Local search: substring match of [query] against subject, sender, plaintext body and snippet.
     */
    @Query("""SELECT * FROM messages WHERE folder = :folder AND (
                LOWER(subject) LIKE '%' || :query || '%' OR LOWER(fromAddr) LIKE '%' || :query || '%'
                OR LOWER(textBody) LIKE '%' || :query || '%' OR LOWER(snippet) LIKE '%' || :query || '%')
              ORDER BY dateMs DESC""")
    /**
     * LOWER applies only to the columns, so query must arrive lower-cased to match
     * case-insensitively. Any % or _ in query acts as a wildcard. An empty query matches every
     * message in the folder, because subject is never null.
     */
    suspend fun searchLocal(folder: String, query: String): List<MessageEntity>

    /**
     * Returns the new row's id, which unqueue and failed take.
     */
    @Insert suspend fun queue(entity: OutboxEntity): Long
    /**
     * Oldest queued message first.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAt") suspend fun outbox(): List<OutboxEntity>
    @Query("SELECT COUNT(*) FROM outbox") fun outboxCount(): Flow<Int>
    @Query("DELETE FROM outbox WHERE id = :id") suspend fun unqueue(id: Long)
    /**
     * Increments attempts and overwrites lastError.
     */
    @Query("UPDATE outbox SET attempts = attempts + 1, lastError = :err WHERE id = :id")
    suspend fun failed(id: Long, err: String)

    // ---- sync writes ------------------------------------------------------------------------
    @Query("DELETE FROM folders WHERE fullName NOT IN (:keep)") suspend fun deleteFoldersExcept(keep: List<String>)
    /** Set/clear \Seen for the given uids. */
    @Query("UPDATE messages SET seen = :seen WHERE folder = :folder AND uid IN (:uids)")
    suspend fun setSeen(folder: String, uids: List<Long>, seen: Boolean)
    /** Set/clear \Flagged (star) for the given uids. */
    @Query("UPDATE messages SET flagged = :flagged WHERE folder = :folder AND uid IN (:uids)")
    suspend fun setFlagged(folder: String, uids: List<Long>, flagged: Boolean)

    /**
     * Sync commit for [folder]:
     *  1. delete locally-cached uids that are NOT in [keepUids], together with their
     *     attachments, in chunks of 500 uids,
     *  2. insert the [fresh] messages, keeping rows that are already cached,
     *  3. write the \Seen/\Flagged/\Answered flags of every fresh message.
     */
    @Transaction
    suspend fun replaceMessages(folder: String, keepUids: Set<Long>, fresh: List<MessageEntity>) {
        // Compares every cached uid against keepUids, so an empty keepUids deletes all of this
        // folder's messages and attachments.
        val stale = uids(folder).filter { it !in keepUids }
        // Chunks of 500 keep each IN list, plus the folder argument, under SQLite's
        // bound-parameter limit. For example, 1,203 stale uids run as 500, 500 and 203.
        stale.chunked(500).forEach {
            deleteMessages(folder, it)
            deleteAttachments(folder, it)
        }
        // Rows already cached keep their body and bodyLoaded. Only the flag update below refreshes
        // them, so it must run after this insert.
        insertIgnore(fresh)
        // Flag reconciliation for every fresh message.
        fresh.forEach { m -> updateFlags(folder, m.uid, m.seen, m.flagged, m.answered) }
    }
}
