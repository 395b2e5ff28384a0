/*
 * Implements MailDao on top of Room's SQLite connection API for four tables: messages, folders,
 * attachments and outbox. Writes go either through insert and upsert adapters built once in init
 * and held in fields, or through statements assembled per call. Reads prepare a statement, bind
 * arguments by 1-based position, resolve column positions by name, step through the rows into
 * entity objects and close the statement in a finally block. One-shot reads run through
 * performSuspending on a read-only connection outside a transaction, while every write runs on a
 * writable connection inside a transaction. Flow-returning methods use createFlow, which runs the
 * same kind of block again whenever a watched table changes.
 */
package com.telvovel.ezmail.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Takes the RoomDatabase in its constructor and keeps it for the life of the instance; nothing is
 * connected or prepared up front, because each method borrows a connection only for the span of
 * its own block.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MailDao_Impl(
  __db: RoomDatabase,
) : MailDao {
  /**
   * Every method hands this database to performSuspending, performInTransactionSuspending or
   * createFlow, which lend a connection for the duration of the lambda; a statement prepared on
   * that connection has to be closed before the lambda returns, which is why each one is closed in
   * a finally block.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertIgnore; its statement skips rows that clash with an existing key instead of
   * failing, so re-inserting a message that is already stored leaves the stored row untouched.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Used only by queue; unlike the message adapter it aborts on a conflict, so a clash makes the
   * call throw.
   */
  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>

  /**
   * Combines an INSERT with an UPDATE matched on fullName; Room's upsert tries the insert first
   * and runs the update only when the insert hits a unique-key conflict, so one call both creates
   * new folders and refreshes existing ones.
   */
  private val __upsertAdapterOfFolderEntity: EntityUpsertAdapter<FolderEntity>

  /**
   * Same insert-then-update scheme as the folder adapter, but the update matches on the three
   * columns folder, uid and partPath together.
   */
  private val __upsertAdapterOfAttachmentEntity: EntityUpsertAdapter<AttachmentEntity>
  /**
   * Each adapter pairs an SQL string with a bind function, and the two must agree: the n-th
   * placeholder in createQuery is filled by the bind call with index n. Adding a column means
   * editing both the column list and the bind order, or values land in the wrong columns.
   */
  init {
    this.__db = __db
    // With OR IGNORE, a row whose primary or unique key already exists is dropped without an error
    // and the insert moves on to the next entity; columns of the stored row, such as a body
    // already fetched, are not overwritten by the newer copy.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `messages` (`folder`,`uid`,`messageId`,`fromAddr`,`toAddr`,`ccAddr`,`replyToAddr`,`subject`,`dateMs`,`seen`,`flagged`,`answered`,`hasAttachments`,`snippet`,`textBody`,`htmlBody`,`bodyLoaded`,`inReplyTo`,`refs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all 19 columns in the order of the column list; positions 1 and 2 carry folder and
      // uid, which the read queries below use together to find one message.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.folder)
        statement.bindLong(2, entity.uid)
        // Nullable properties bind SQL NULL when absent; the read side checks isNull on the same
        // columns to turn NULL back into Kotlin null. The non-null text columns such as fromAddr,
        // subject and refs are always bound as text, possibly empty.
        if (entity.messageId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, entity.messageId)
        }
        statement.bindText(4, entity.fromAddr)
        statement.bindText(5, entity.toAddr)
        statement.bindText(6, entity.ccAddr)
        statement.bindText(7, entity.replyToAddr)
        statement.bindText(8, entity.subject)
        statement.bindLong(9, entity.dateMs)
        // Booleans are stored as the integers 1 and 0; the readers convert back with "!= 0", so
        // any nonzero stored value reads as true.
        val _tmp: Int = if (entity.seen) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.flagged) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.answered) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.hasAttachments) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        statement.bindText(14, entity.snippet)
        if (entity.textBody == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, entity.textBody)
        }
        if (entity.htmlBody == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, entity.htmlBody)
        }
        val _tmp_4: Int = if (entity.bodyLoaded) 1 else 0
        statement.bindLong(17, _tmp_4.toLong())
        if (entity.inReplyTo == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, entity.inReplyTo)
        }
        statement.bindText(19, entity.refs)
      }
    }
    this.__insertAdapterOfOutboxEntity = object : EntityInsertAdapter<OutboxEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity built with id 0 does not store
      // 0 as its id; the row id the database ends up with is what insertAndReturnId reports back
      // to queue. Any nonzero id is inserted as given, and under OR ABORT a clash with an existing
      // id throws.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `outbox` (`id`,`raw`,`subject`,`toSummary`,`createdAt`,`attempts`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindLong(1, entity.id)
        // The raw bytes are stored as a BLOB; outbox() reads them back with getBlob into a
        // ByteArray.
        statement.bindBlob(2, entity.raw)
        statement.bindText(3, entity.subject)
        statement.bindText(4, entity.toSummary)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.attempts.toLong())
        if (entity.lastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, entity.lastError)
        }
      }
    }
    // The two anonymous adapters are positional arguments: first the insert, then the update that
    // the upsert falls back to on conflict.
    this.__upsertAdapterOfFolderEntity = EntityUpsertAdapter<FolderEntity>(object :
        EntityInsertAdapter<FolderEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `folders` (`fullName`,`displayName`,`role`,`unread`,`total`,`uidValidity`,`lastNotifiedUid`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
        statement.bindText(1, entity.fullName)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.unread.toLong())
        statement.bindLong(5, entity.total.toLong())
        statement.bindLong(6, entity.uidValidity)
        statement.bindLong(7, entity.lastNotifiedUid)
      }
    }, object : EntityDeleteOrUpdateAdapter<FolderEntity>() {
      // The WHERE clause matches on the entity's own fullName, so the SET of fullName writes back
      // the same value; this path never renames a folder, and an entity carrying a new name takes
      // the insert path as a new row instead.
      protected override fun createQuery(): String =
          "UPDATE `folders` SET `fullName` = ?,`displayName` = ?,`role` = ?,`unread` = ?,`total` = ?,`uidValidity` = ?,`lastNotifiedUid` = ? WHERE `fullName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
        statement.bindText(1, entity.fullName)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.unread.toLong())
        statement.bindLong(5, entity.total.toLong())
        statement.bindLong(6, entity.uidValidity)
        statement.bindLong(7, entity.lastNotifiedUid)
        // Parameter 8 is the match key and repeats the value bound at position 1.
        statement.bindText(8, entity.fullName)
      }
    })
    // A message's attachment is identified by its folder, uid and partPath, so saving the same
    // part of the same message again updates it in place instead of adding a second row.
    this.__upsertAdapterOfAttachmentEntity = EntityUpsertAdapter<AttachmentEntity>(object :
        EntityInsertAdapter<AttachmentEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `attachments` (`folder`,`uid`,`partPath`,`fileName`,`mimeType`,`size`,`contentId`,`inline`,`dataUri`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindText(1, entity.folder)
        statement.bindLong(2, entity.uid)
        statement.bindText(3, entity.partPath)
        statement.bindText(4, entity.fileName)
        statement.bindText(5, entity.mimeType)
        statement.bindLong(6, entity.size)
        if (entity.contentId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, entity.contentId)
        }
        val _tmp: Int = if (entity.inline) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        if (entity.dataUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, entity.dataUri)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<AttachmentEntity>() {
      // As with folders, the key columns are set to the very values they are matched on, so only
      // fileName, mimeType, size, contentId, inline and dataUri can actually change through this
      // update.
      protected override fun createQuery(): String =
          "UPDATE `attachments` SET `folder` = ?,`uid` = ?,`partPath` = ?,`fileName` = ?,`mimeType` = ?,`size` = ?,`contentId` = ?,`inline` = ?,`dataUri` = ? WHERE `folder` = ? AND `uid` = ? AND `partPath` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindText(1, entity.folder)
        statement.bindLong(2, entity.uid)
        statement.bindText(3, entity.partPath)
        statement.bindText(4, entity.fileName)
        statement.bindText(5, entity.mimeType)
        statement.bindLong(6, entity.size)
        if (entity.contentId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, entity.contentId)
        }
        val _tmp: Int = if (entity.inline) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        if (entity.dataUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, entity.dataUri)
        }
        // Positions 10 to 12 repeat the key from positions 1 to 3; for part "1.2" of uid 42 in
        // "INBOX" they bind "INBOX", 42 and "1.2" a second time.
        statement.bindText(10, entity.folder)
        statement.bindLong(11, entity.uid)
        statement.bindText(12, entity.partPath)
      }
    })
  }

  /**
   * The flags false, true request a writable connection inside a transaction, so the list is
   * written as one unit: conflicting messages are skipped, and if a statement fails for any other
   * reason the transaction is rolled back and none of this call's rows remain. An empty list runs
   * no inserts.
   */
  public override suspend fun insertIgnore(messages: List<MessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  /**
   * Returns the row id of the new outbox entry as reported by insertAndReturnId; that id is the
   * value later passed to unqueue and failed to address this entry.
   */
  public override suspend fun queue(entity: OutboxEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOutboxEntity.insertAndReturnId(_connection, entity)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceMessages(
    folder: String,
    keepUids: Set<Long>,
    fresh: List<MessageEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // If the default implementation throws, the transaction is rolled back and none of its writes
    // persist; the exception still reaches the caller.
    super@MailDao_Impl.replaceMessages(folder, keepUids, fresh)
  }

  /**
   * Writes one folder through the insert-then-update adapter in its own transaction; collectors of
   * foldersFlow are re-queried after the write.
   */
  public override suspend fun upsertFolder(folder: FolderEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfFolderEntity.upsert(_connection, folder)
  }

  /**
   * Upserts each attachment in the list within one transaction, so a failure part-way leaves none
   * of this call's changes behind.
   */
  public override suspend fun upsertAttachments(attachments: List<AttachmentEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAttachmentEntity.upsert(_connection, attachments)
  }

  /**
   * Emits the full folder list and emits again after any write to the folders table.
   */
  public override fun foldersFlow(): Flow<List<FolderEntity>> {
    // Sort order, traced: role INBOX ranks 0, DRAFTS 1, SENT 2, ARCHIVE 3, JUNK 4, TRASH 5 and any
    // other role 6; ties are broken by displayName ignoring case. Folders "Work" (other role),
    // "Inbox" (INBOX), "archive" (ARCHIVE) and "Alpha" (other role) come out as Inbox, archive,
    // Alpha, Work.
    val _sql: String =
        "SELECT * FROM folders ORDER BY CASE role WHEN 'INBOX' THEN 0 WHEN 'DRAFTS' THEN 1 WHEN 'SENT' THEN 2 WHEN 'ARCHIVE' THEN 3 WHEN 'JUNK' THEN 4 WHEN 'TRASH' THEN 5 ELSE 6 END, displayName COLLATE NOCASE"
    // The false argument means no transaction around the query, and the array names the only table
    // whose changes re-run the block; writes to messages or attachments do not refresh this list.
    return createFlow(__db, false, arrayOf("folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether the loop completes or getColumnIndexOrThrow
      // throws part-way.
      try {
        // Column positions are looked up by name once, before stepping, because SELECT * returns
        // the columns in the table's schema order rather than an order this code fixes; a missing
        // column throws here instead of silently reading the wrong data.
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfUidValidity: Int = getColumnIndexOrThrow(_stmt, "uidValidity")
        val _columnIndexOfLastNotifiedUid: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedUid")
        val _result: MutableList<FolderEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so an empty table yields an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: FolderEntity
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUnread: Int
          // unread and total are read as 64-bit values and narrowed with toInt, so only values
          // within Int range come back unchanged.
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpUidValidity: Long
          _tmpUidValidity = _stmt.getLong(_columnIndexOfUidValidity)
          val _tmpLastNotifiedUid: Long
          _tmpLastNotifiedUid = _stmt.getLong(_columnIndexOfLastNotifiedUid)
          _item =
              FolderEntity(_tmpFullName,_tmpDisplayName,_tmpRole,_tmpUnread,_tmpTotal,_tmpUidValidity,_tmpLastNotifiedUid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as foldersFlow but read once, on a read-only connection, and without ORDER
   * BY, so the order of the list is whatever SQLite returns.
   */
  public override suspend fun folders(): List<FolderEntity> {
    val _sql: String = "SELECT * FROM folders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfUidValidity: Int = getColumnIndexOrThrow(_stmt, "uidValidity")
        val _columnIndexOfLastNotifiedUid: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedUid")
        val _result: MutableList<FolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FolderEntity
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpUidValidity: Long
          _tmpUidValidity = _stmt.getLong(_columnIndexOfUidValidity)
          val _tmpLastNotifiedUid: Long
          _tmpLastNotifiedUid = _stmt.getLong(_columnIndexOfLastNotifiedUid)
          _item =
              FolderEntity(_tmpFullName,_tmpDisplayName,_tmpRole,_tmpUnread,_tmpTotal,_tmpUidValidity,_tmpLastNotifiedUid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single folder by its exact fullName and returns null when no row matches.
   */
  public override suspend fun folder(name: String): FolderEntity? {
    val _sql: String = "SELECT * FROM folders WHERE fullName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The name is bound as a parameter rather than spliced into the SQL text, so names
        // containing quotes or percent signs match literally.
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfUidValidity: Int = getColumnIndexOrThrow(_stmt, "uidValidity")
        val _columnIndexOfLastNotifiedUid: Int = getColumnIndexOrThrow(_stmt, "lastNotifiedUid")
        // Only the first row is read: any further matching rows are ignored, and no row at all
        // takes the else branch to null.
        val _result: FolderEntity?
        if (_stmt.step()) {
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpUidValidity: Long
          _tmpUidValidity = _stmt.getLong(_columnIndexOfUidValidity)
          val _tmpLastNotifiedUid: Long
          _tmpLastNotifiedUid = _stmt.getLong(_columnIndexOfLastNotifiedUid)
          _result =
              FolderEntity(_tmpFullName,_tmpDisplayName,_tmpRole,_tmpUnread,_tmpTotal,_tmpUidValidity,_tmpLastNotifiedUid)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one folder's messages newest first: rows sort by dateMs descending and, for equal dates,
   * by uid descending, so two messages both dated 1000 with uids 7 and 9 appear as 9 then 7.
   */
  public override fun messagesFlow(folder: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE folder = ? ORDER BY dateMs DESC, uid DESC"
    // Watches the whole messages table, so a change to any folder's messages re-runs this query
    // and emits again, even when this folder's rows are unchanged.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromAddr: Int = getColumnIndexOrThrow(_stmt, "fromAddr")
        val _columnIndexOfToAddr: Int = getColumnIndexOrThrow(_stmt, "toAddr")
        val _columnIndexOfCcAddr: Int = getColumnIndexOrThrow(_stmt, "ccAddr")
        val _columnIndexOfReplyToAddr: Int = getColumnIndexOrThrow(_stmt, "replyToAddr")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfDateMs: Int = getColumnIndexOrThrow(_stmt, "dateMs")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfFlagged: Int = getColumnIndexOrThrow(_stmt, "flagged")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfHasAttachments: Int = getColumnIndexOrThrow(_stmt, "hasAttachments")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfTextBody: Int = getColumnIndexOrThrow(_stmt, "textBody")
        val _columnIndexOfHtmlBody: Int = getColumnIndexOrThrow(_stmt, "htmlBody")
        val _columnIndexOfBodyLoaded: Int = getColumnIndexOrThrow(_stmt, "bodyLoaded")
        val _columnIndexOfInReplyTo: Int = getColumnIndexOrThrow(_stmt, "inReplyTo")
        val _columnIndexOfRefs: Int = getColumnIndexOrThrow(_stmt, "refs")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          // For each nullable column the reader asks isNull first and yields Kotlin null; non-null
          // properties are read straight with getText or getLong.
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpFromAddr: String
          _tmpFromAddr = _stmt.getText(_columnIndexOfFromAddr)
          val _tmpToAddr: String
          _tmpToAddr = _stmt.getText(_columnIndexOfToAddr)
          val _tmpCcAddr: String
          _tmpCcAddr = _stmt.getText(_columnIndexOfCcAddr)
          val _tmpReplyToAddr: String
          _tmpReplyToAddr = _stmt.getText(_columnIndexOfReplyToAddr)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpDateMs: Long
          _tmpDateMs = _stmt.getLong(_columnIndexOfDateMs)
          val _tmpSeen: Boolean
          val _tmp: Int
          // Stored 1/0 flags become Booleans through "!= 0", mirroring the bind side of the insert
          // adapter.
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          val _tmpFlagged: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFlagged).toInt()
          _tmpFlagged = _tmp_1 != 0
          val _tmpAnswered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp_2 != 0
          val _tmpHasAttachments: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasAttachments).toInt()
          _tmpHasAttachments = _tmp_3 != 0
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpTextBody: String?
          if (_stmt.isNull(_columnIndexOfTextBody)) {
            _tmpTextBody = null
          } else {
            _tmpTextBody = _stmt.getText(_columnIndexOfTextBody)
          }
          val _tmpHtmlBody: String?
          if (_stmt.isNull(_columnIndexOfHtmlBody)) {
            _tmpHtmlBody = null
          } else {
            _tmpHtmlBody = _stmt.getText(_columnIndexOfHtmlBody)
          }
          val _tmpBodyLoaded: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBodyLoaded).toInt()
          _tmpBodyLoaded = _tmp_4 != 0
          val _tmpInReplyTo: String?
          if (_stmt.isNull(_columnIndexOfInReplyTo)) {
            _tmpInReplyTo = null
          } else {
            _tmpInReplyTo = _stmt.getText(_columnIndexOfInReplyTo)
          }
          val _tmpRefs: String
          _tmpRefs = _stmt.getText(_columnIndexOfRefs)
          // Arguments are passed by position and must follow the order of MessageEntity's
          // constructor parameters; a reordered constructor would need this call reordered too.
          _item =
              MessageEntity(_tmpFolder,_tmpUid,_tmpMessageId,_tmpFromAddr,_tmpToAddr,_tmpCcAddr,_tmpReplyToAddr,_tmpSubject,_tmpDateMs,_tmpSeen,_tmpFlagged,_tmpAnswered,_tmpHasAttachments,_tmpSnippet,_tmpTextBody,_tmpHtmlBody,_tmpBodyLoaded,_tmpInReplyTo,_tmpRefs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single message by folder and uid on a read-only connection; returns null
   * when that pair is not stored.
   */
  public override suspend fun message(folder: String, uid: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE folder = ? AND uid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        // Parameters are numbered from 1: folder fills the first placeholder and uid the second.
        _argIndex = 2
        _stmt.bindLong(_argIndex, uid)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromAddr: Int = getColumnIndexOrThrow(_stmt, "fromAddr")
        val _columnIndexOfToAddr: Int = getColumnIndexOrThrow(_stmt, "toAddr")
        val _columnIndexOfCcAddr: Int = getColumnIndexOrThrow(_stmt, "ccAddr")
        val _columnIndexOfReplyToAddr: Int = getColumnIndexOrThrow(_stmt, "replyToAddr")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfDateMs: Int = getColumnIndexOrThrow(_stmt, "dateMs")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfFlagged: Int = getColumnIndexOrThrow(_stmt, "flagged")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfHasAttachments: Int = getColumnIndexOrThrow(_stmt, "hasAttachments")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfTextBody: Int = getColumnIndexOrThrow(_stmt, "textBody")
        val _columnIndexOfHtmlBody: Int = getColumnIndexOrThrow(_stmt, "htmlBody")
        val _columnIndexOfBodyLoaded: Int = getColumnIndexOrThrow(_stmt, "bodyLoaded")
        val _columnIndexOfInReplyTo: Int = getColumnIndexOrThrow(_stmt, "inReplyTo")
        val _columnIndexOfRefs: Int = getColumnIndexOrThrow(_stmt, "refs")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpFromAddr: String
          _tmpFromAddr = _stmt.getText(_columnIndexOfFromAddr)
          val _tmpToAddr: String
          _tmpToAddr = _stmt.getText(_columnIndexOfToAddr)
          val _tmpCcAddr: String
          _tmpCcAddr = _stmt.getText(_columnIndexOfCcAddr)
          val _tmpReplyToAddr: String
          _tmpReplyToAddr = _stmt.getText(_columnIndexOfReplyToAddr)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpDateMs: Long
          _tmpDateMs = _stmt.getLong(_columnIndexOfDateMs)
          val _tmpSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          val _tmpFlagged: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFlagged).toInt()
          _tmpFlagged = _tmp_1 != 0
          val _tmpAnswered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp_2 != 0
          val _tmpHasAttachments: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasAttachments).toInt()
          _tmpHasAttachments = _tmp_3 != 0
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpTextBody: String?
          if (_stmt.isNull(_columnIndexOfTextBody)) {
            _tmpTextBody = null
          } else {
            _tmpTextBody = _stmt.getText(_columnIndexOfTextBody)
          }
          val _tmpHtmlBody: String?
          if (_stmt.isNull(_columnIndexOfHtmlBody)) {
            _tmpHtmlBody = null
          } else {
            _tmpHtmlBody = _stmt.getText(_columnIndexOfHtmlBody)
          }
          val _tmpBodyLoaded: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBodyLoaded).toInt()
          _tmpBodyLoaded = _tmp_4 != 0
          val _tmpInReplyTo: String?
          if (_stmt.isNull(_columnIndexOfInReplyTo)) {
            _tmpInReplyTo = null
          } else {
            _tmpInReplyTo = _stmt.getText(_columnIndexOfInReplyTo)
          }
          val _tmpRefs: String
          _tmpRefs = _stmt.getText(_columnIndexOfRefs)
          _result =
              MessageEntity(_tmpFolder,_tmpUid,_tmpMessageId,_tmpFromAddr,_tmpToAddr,_tmpCcAddr,_tmpReplyToAddr,_tmpSubject,_tmpDateMs,_tmpSeen,_tmpFlagged,_tmpAnswered,_tmpHasAttachments,_tmpSnippet,_tmpTextBody,_tmpHtmlBody,_tmpBodyLoaded,_tmpInReplyTo,_tmpRefs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup as message but observed: emits null while the row is absent, emits the row once it
   * is inserted, and re-runs after any write to the messages table.
   */
  public override fun messageFlow(folder: String, uid: Long): Flow<MessageEntity?> {
    val _sql: String = "SELECT * FROM messages WHERE folder = ? AND uid = ?"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        _argIndex = 2
        _stmt.bindLong(_argIndex, uid)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromAddr: Int = getColumnIndexOrThrow(_stmt, "fromAddr")
        val _columnIndexOfToAddr: Int = getColumnIndexOrThrow(_stmt, "toAddr")
        val _columnIndexOfCcAddr: Int = getColumnIndexOrThrow(_stmt, "ccAddr")
        val _columnIndexOfReplyToAddr: Int = getColumnIndexOrThrow(_stmt, "replyToAddr")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfDateMs: Int = getColumnIndexOrThrow(_stmt, "dateMs")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfFlagged: Int = getColumnIndexOrThrow(_stmt, "flagged")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfHasAttachments: Int = getColumnIndexOrThrow(_stmt, "hasAttachments")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfTextBody: Int = getColumnIndexOrThrow(_stmt, "textBody")
        val _columnIndexOfHtmlBody: Int = getColumnIndexOrThrow(_stmt, "htmlBody")
        val _columnIndexOfBodyLoaded: Int = getColumnIndexOrThrow(_stmt, "bodyLoaded")
        val _columnIndexOfInReplyTo: Int = getColumnIndexOrThrow(_stmt, "inReplyTo")
        val _columnIndexOfRefs: Int = getColumnIndexOrThrow(_stmt, "refs")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpFromAddr: String
          _tmpFromAddr = _stmt.getText(_columnIndexOfFromAddr)
          val _tmpToAddr: String
          _tmpToAddr = _stmt.getText(_columnIndexOfToAddr)
          val _tmpCcAddr: String
          _tmpCcAddr = _stmt.getText(_columnIndexOfCcAddr)
          val _tmpReplyToAddr: String
          _tmpReplyToAddr = _stmt.getText(_columnIndexOfReplyToAddr)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpDateMs: Long
          _tmpDateMs = _stmt.getLong(_columnIndexOfDateMs)
          val _tmpSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          val _tmpFlagged: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFlagged).toInt()
          _tmpFlagged = _tmp_1 != 0
          val _tmpAnswered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp_2 != 0
          val _tmpHasAttachments: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasAttachments).toInt()
          _tmpHasAttachments = _tmp_3 != 0
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpTextBody: String?
          if (_stmt.isNull(_columnIndexOfTextBody)) {
            _tmpTextBody = null
          } else {
            _tmpTextBody = _stmt.getText(_columnIndexOfTextBody)
          }
          val _tmpHtmlBody: String?
          if (_stmt.isNull(_columnIndexOfHtmlBody)) {
            _tmpHtmlBody = null
          } else {
            _tmpHtmlBody = _stmt.getText(_columnIndexOfHtmlBody)
          }
          val _tmpBodyLoaded: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBodyLoaded).toInt()
          _tmpBodyLoaded = _tmp_4 != 0
          val _tmpInReplyTo: String?
          if (_stmt.isNull(_columnIndexOfInReplyTo)) {
            _tmpInReplyTo = null
          } else {
            _tmpInReplyTo = _stmt.getText(_columnIndexOfInReplyTo)
          }
          val _tmpRefs: String
          _tmpRefs = _stmt.getText(_columnIndexOfRefs)
          _result =
              MessageEntity(_tmpFolder,_tmpUid,_tmpMessageId,_tmpFromAddr,_tmpToAddr,_tmpCcAddr,_tmpReplyToAddr,_tmpSubject,_tmpDateMs,_tmpSeen,_tmpFlagged,_tmpAnswered,_tmpHasAttachments,_tmpSnippet,_tmpTextBody,_tmpHtmlBody,_tmpBodyLoaded,_tmpInReplyTo,_tmpRefs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored uid for the folder as plain Longs, in no defined order; an unknown folder
   * gives an empty list.
   */
  public override suspend fun uids(folder: String): List<Long> {
    val _sql: String = "SELECT uid FROM messages WHERE folder = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The result has only the uid column, so it is read by position 0 instead of by name.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the else branch returning 0 is only a fallback; an
   * empty or unknown folder gives 0 from the count itself.
   */
  public override suspend fun messageCount(folder: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE folder = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MIN over no rows gives one row holding NULL, which the isNull check turns into null; with
   * stored uids 5, 9 and 12 the result is 5.
   */
  public override suspend fun minUid(folder: String): Long? {
    val _sql: String = "SELECT MIN(uid) FROM messages WHERE folder = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Mirror of minUid using MAX: uids 5, 9 and 12 give 12, and an empty folder gives null rather
   * than 0, so callers can tell an empty folder from a real uid.
   */
  public override suspend fun maxUid(folder: String): Long? {
    val _sql: String = "SELECT MAX(uid) FROM messages WHERE folder = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Earliest dateMs among the folder's messages, or null when it has none; dates 1000, 3000 and
   * 2000 give 1000.
   */
  public override suspend fun oldestDateMs(folder: String): Long? {
    val _sql: String = "SELECT MIN(dateMs) FROM messages WHERE folder = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the stored messages of one folder whose uid is in the given list; uids that are not
   * stored are simply missing from the result, a uid listed twice still yields one row, and the
   * order is not defined.
   */
  public override suspend fun messages(folder: String, uids: List<Long>): List<MessageEntity> {
    // The SQL is assembled before the connection is borrowed because the number of placeholders
    // depends on the list size, so each distinct size produces a different statement text.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM messages WHERE folder = ? AND uid IN (")
    val _inputSize: Int = uids.size
    // For three uids this appends "?,?,?", making the clause "uid IN (?,?,?)"; an empty list
    // leaves "IN ()", which SQLite accepts and which matches no row, so the result is empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        // The folder takes position 1, so the uids start at 2; uids [4, 8, 15] bind to positions
        // 2, 3 and 4.
        _argIndex = 2
        for (_item: Long in uids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromAddr: Int = getColumnIndexOrThrow(_stmt, "fromAddr")
        val _columnIndexOfToAddr: Int = getColumnIndexOrThrow(_stmt, "toAddr")
        val _columnIndexOfCcAddr: Int = getColumnIndexOrThrow(_stmt, "ccAddr")
        val _columnIndexOfReplyToAddr: Int = getColumnIndexOrThrow(_stmt, "replyToAddr")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfDateMs: Int = getColumnIndexOrThrow(_stmt, "dateMs")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfFlagged: Int = getColumnIndexOrThrow(_stmt, "flagged")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfHasAttachments: Int = getColumnIndexOrThrow(_stmt, "hasAttachments")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfTextBody: Int = getColumnIndexOrThrow(_stmt, "textBody")
        val _columnIndexOfHtmlBody: Int = getColumnIndexOrThrow(_stmt, "htmlBody")
        val _columnIndexOfBodyLoaded: Int = getColumnIndexOrThrow(_stmt, "bodyLoaded")
        val _columnIndexOfInReplyTo: Int = getColumnIndexOrThrow(_stmt, "inReplyTo")
        val _columnIndexOfRefs: Int = getColumnIndexOrThrow(_stmt, "refs")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MessageEntity
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpFromAddr: String
          _tmpFromAddr = _stmt.getText(_columnIndexOfFromAddr)
          val _tmpToAddr: String
          _tmpToAddr = _stmt.getText(_columnIndexOfToAddr)
          val _tmpCcAddr: String
          _tmpCcAddr = _stmt.getText(_columnIndexOfCcAddr)
          val _tmpReplyToAddr: String
          _tmpReplyToAddr = _stmt.getText(_columnIndexOfReplyToAddr)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpDateMs: Long
          _tmpDateMs = _stmt.getLong(_columnIndexOfDateMs)
          val _tmpSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          val _tmpFlagged: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFlagged).toInt()
          _tmpFlagged = _tmp_1 != 0
          val _tmpAnswered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp_2 != 0
          val _tmpHasAttachments: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasAttachments).toInt()
          _tmpHasAttachments = _tmp_3 != 0
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpTextBody: String?
          if (_stmt.isNull(_columnIndexOfTextBody)) {
            _tmpTextBody = null
          } else {
            _tmpTextBody = _stmt.getText(_columnIndexOfTextBody)
          }
          val _tmpHtmlBody: String?
          if (_stmt.isNull(_columnIndexOfHtmlBody)) {
            _tmpHtmlBody = null
          } else {
            _tmpHtmlBody = _stmt.getText(_columnIndexOfHtmlBody)
          }
          val _tmpBodyLoaded: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBodyLoaded).toInt()
          _tmpBodyLoaded = _tmp_4 != 0
          val _tmpInReplyTo: String?
          if (_stmt.isNull(_columnIndexOfInReplyTo)) {
            _tmpInReplyTo = null
          } else {
            _tmpInReplyTo = _stmt.getText(_columnIndexOfInReplyTo)
          }
          val _tmpRefs: String
          _tmpRefs = _stmt.getText(_columnIndexOfRefs)
          _item_1 =
              MessageEntity(_tmpFolder,_tmpUid,_tmpMessageId,_tmpFromAddr,_tmpToAddr,_tmpCcAddr,_tmpReplyToAddr,_tmpSubject,_tmpDateMs,_tmpSeen,_tmpFlagged,_tmpAnswered,_tmpHasAttachments,_tmpSnippet,_tmpTextBody,_tmpHtmlBody,_tmpBodyLoaded,_tmpInReplyTo,_tmpRefs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Local text search within one folder, returning at most 200 matches ordered by dateMs, newest
   * first.
   */
  public override suspend fun searchLocal(folder: String, query: String): List<MessageEntity> {
    // The query string is used as the LIKE pattern unchanged, so the caller supplies the
    // wildcards: "%invoice%" matches anywhere in a field, while "invoice" alone matches only a
    // field equal to it. SQLite's LIKE ignores case for ASCII letters. ccAddr and htmlBody are not
    // searched, and a NULL textBody never matches, leaving such rows to the other four fields.
    val _sql: String = "SELECT * FROM messages WHERE folder = ? AND (subject LIKE ? OR fromAddr LIKE ? OR toAddr LIKE ? OR snippet LIKE ? OR textBody LIKE ?) ORDER BY dateMs DESC LIMIT 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        // The same pattern fills placeholders 2 to 6, one per searched column.
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFromAddr: Int = getColumnIndexOrThrow(_stmt, "fromAddr")
        val _columnIndexOfToAddr: Int = getColumnIndexOrThrow(_stmt, "toAddr")
        val _columnIndexOfCcAddr: Int = getColumnIndexOrThrow(_stmt, "ccAddr")
        val _columnIndexOfReplyToAddr: Int = getColumnIndexOrThrow(_stmt, "replyToAddr")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfDateMs: Int = getColumnIndexOrThrow(_stmt, "dateMs")
        val _columnIndexOfSeen: Int = getColumnIndexOrThrow(_stmt, "seen")
        val _columnIndexOfFlagged: Int = getColumnIndexOrThrow(_stmt, "flagged")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfHasAttachments: Int = getColumnIndexOrThrow(_stmt, "hasAttachments")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfTextBody: Int = getColumnIndexOrThrow(_stmt, "textBody")
        val _columnIndexOfHtmlBody: Int = getColumnIndexOrThrow(_stmt, "htmlBody")
        val _columnIndexOfBodyLoaded: Int = getColumnIndexOrThrow(_stmt, "bodyLoaded")
        val _columnIndexOfInReplyTo: Int = getColumnIndexOrThrow(_stmt, "inReplyTo")
        val _columnIndexOfRefs: Int = getColumnIndexOrThrow(_stmt, "refs")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          val _tmpFromAddr: String
          _tmpFromAddr = _stmt.getText(_columnIndexOfFromAddr)
          val _tmpToAddr: String
          _tmpToAddr = _stmt.getText(_columnIndexOfToAddr)
          val _tmpCcAddr: String
          _tmpCcAddr = _stmt.getText(_columnIndexOfCcAddr)
          val _tmpReplyToAddr: String
          _tmpReplyToAddr = _stmt.getText(_columnIndexOfReplyToAddr)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpDateMs: Long
          _tmpDateMs = _stmt.getLong(_columnIndexOfDateMs)
          val _tmpSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSeen).toInt()
          _tmpSeen = _tmp != 0
          val _tmpFlagged: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFlagged).toInt()
          _tmpFlagged = _tmp_1 != 0
          val _tmpAnswered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp_2 != 0
          val _tmpHasAttachments: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasAttachments).toInt()
          _tmpHasAttachments = _tmp_3 != 0
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpTextBody: String?
          if (_stmt.isNull(_columnIndexOfTextBody)) {
            _tmpTextBody = null
          } else {
            _tmpTextBody = _stmt.getText(_columnIndexOfTextBody)
          }
          val _tmpHtmlBody: String?
          if (_stmt.isNull(_columnIndexOfHtmlBody)) {
            _tmpHtmlBody = null
          } else {
            _tmpHtmlBody = _stmt.getText(_columnIndexOfHtmlBody)
          }
          val _tmpBodyLoaded: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBodyLoaded).toInt()
          _tmpBodyLoaded = _tmp_4 != 0
          val _tmpInReplyTo: String?
          if (_stmt.isNull(_columnIndexOfInReplyTo)) {
            _tmpInReplyTo = null
          } else {
            _tmpInReplyTo = _stmt.getText(_columnIndexOfInReplyTo)
          }
          val _tmpRefs: String
          _tmpRefs = _stmt.getText(_columnIndexOfRefs)
          _item =
              MessageEntity(_tmpFolder,_tmpUid,_tmpMessageId,_tmpFromAddr,_tmpToAddr,_tmpCcAddr,_tmpReplyToAddr,_tmpSubject,_tmpDateMs,_tmpSeen,_tmpFlagged,_tmpAnswered,_tmpHasAttachments,_tmpSnippet,_tmpTextBody,_tmpHtmlBody,_tmpBodyLoaded,_tmpInReplyTo,_tmpRefs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the attachment rows of one message ordered by partPath as text, so "1.10" sorts before
   * "1.2" because the comparison runs character by character.
   */
  public override suspend fun attachments(folder: String, uid: Long): List<AttachmentEntity> {
    val _sql: String = "SELECT * FROM attachments WHERE folder = ? AND uid = ? ORDER BY partPath"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        _argIndex = 2
        _stmt.bindLong(_argIndex, uid)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfPartPath: Int = getColumnIndexOrThrow(_stmt, "partPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfInline: Int = getColumnIndexOrThrow(_stmt, "inline")
        val _columnIndexOfDataUri: Int = getColumnIndexOrThrow(_stmt, "dataUri")
        val _result: MutableList<AttachmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttachmentEntity
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpPartPath: String
          _tmpPartPath = _stmt.getText(_columnIndexOfPartPath)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpInline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInline).toInt()
          _tmpInline = _tmp != 0
          val _tmpDataUri: String?
          if (_stmt.isNull(_columnIndexOfDataUri)) {
            _tmpDataUri = null
          } else {
            _tmpDataUri = _stmt.getText(_columnIndexOfDataUri)
          }
          _item =
              AttachmentEntity(_tmpFolder,_tmpUid,_tmpPartPath,_tmpFileName,_tmpMimeType,_tmpSize,_tmpContentId,_tmpInline,_tmpDataUri)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observed version of attachments: emits the same ordered list and emits again on every write to
   * the attachments table, including writes for other messages.
   */
  public override fun attachmentsFlow(folder: String, uid: Long): Flow<List<AttachmentEntity>> {
    val _sql: String = "SELECT * FROM attachments WHERE folder = ? AND uid = ? ORDER BY partPath"
    return createFlow(__db, false, arrayOf("attachments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, folder)
        _argIndex = 2
        _stmt.bindLong(_argIndex, uid)
        val _columnIndexOfFolder: Int = getColumnIndexOrThrow(_stmt, "folder")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfPartPath: Int = getColumnIndexOrThrow(_stmt, "partPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfInline: Int = getColumnIndexOrThrow(_stmt, "inline")
        val _columnIndexOfDataUri: Int = getColumnIndexOrThrow(_stmt, "dataUri")
        val _result: MutableList<AttachmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttachmentEntity
          val _tmpFolder: String
          _tmpFolder = _stmt.getText(_columnIndexOfFolder)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpPartPath: String
          _tmpPartPath = _stmt.getText(_columnIndexOfPartPath)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpInline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInline).toInt()
          _tmpInline = _tmp != 0
          val _tmpDataUri: String?
          if (_stmt.isNull(_columnIndexOfDataUri)) {
            _tmpDataUri = null
          } else {
            _tmpDataUri = _stmt.getText(_columnIndexOfDataUri)
          }
          _item =
              AttachmentEntity(_tmpFolder,_tmpUid,_tmpPartPath,_tmpFileName,_tmpMimeType,_tmpSize,_tmpContentId,_tmpInline,_tmpDataUri)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every queued outgoing message ordered by ascending id, together with its raw bytes,
   * attempt count and last error.
   */
  public override suspend fun outbox(): List<OutboxEntity> {
    val _sql: String = "SELECT * FROM outbox ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfToSummary: Int = getColumnIndexOrThrow(_stmt, "toSummary")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRaw: ByteArray
          _tmpRaw = _stmt.getBlob(_columnIndexOfRaw)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpToSummary: String
          _tmpToSummary = _stmt.getText(_columnIndexOfToSummary)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int
          // attempts is stored as a 64-bit integer and narrowed to Int on read.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // lastError is null whenever the column holds NULL, which is what queue binds for an
          // entity without an error.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item =
              OutboxEntity(_tmpId,_tmpRaw,_tmpSubject,_tmpToSummary,_tmpCreatedAt,_tmpAttempts,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of queued rows and emits again after any write to outbox, such as those made
   * by queue, unqueue or failed.
   */
  public override fun outboxCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, giving 0 there.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every folder whose fullName is not in keep, in one transaction. With keep ["INBOX",
   * "Sent"] all other folder rows go; with an empty keep the condition becomes "NOT IN ()", which
   * is true for every row, so all folders are deleted.
   */
  public override suspend fun deleteFoldersExcept(keep: List<String>): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM folders WHERE fullName NOT IN (")
    val _inputSize: Int = keep.size
    // The placeholder count follows the list: two names give "NOT IN (?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Here the list starts at position 1 because no other parameter precedes it.
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A single step executes the DELETE; it returns no rows, so the result of step is not
      // inspected.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites all three flags of one message at once; a caller changing only one must pass the
   * current values of the other two, or those are overwritten. A folder and uid with no stored row
   * update nothing and raise no error.
   */
  public override suspend fun updateFlags(
    folder: String,
    uid: Long,
    seen: Boolean,
    flagged: Boolean,
    answered: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET seen = ?, flagged = ?, answered = ? WHERE folder = ? AND uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // false and true become 0 and 1, as in the insert adapter.
      val _tmp: Int = if (seen) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Int = if (flagged) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 3
      val _tmp_2: Int = if (answered) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 4
      _stmt.bindText(_argIndex, folder)
      _argIndex = 5
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets seen to one value for a batch of uids in one folder; an empty uids list builds "IN ()"
   * and changes nothing.
   */
  public override suspend fun setSeen(
    folder: String,
    uids: List<Long>,
    seen: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET seen = ? WHERE folder = ? AND uid IN (")
    val _inputSize: Int = uids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder order: seen at 1, folder at 2, uids from 3 onward; uids [10, 11] fill
      // positions 3 and 4.
      var _argIndex: Int = 1
      val _tmp: Int = if (seen) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      _argIndex = 3
      for (_item: Long in uids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same shape as setSeen but for the flagged column; seen and answered keep their stored values.
   */
  public override suspend fun setFlagged(
    folder: String,
    uids: List<Long>,
    flagged: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET flagged = ? WHERE folder = ? AND uid IN (")
    val _inputSize: Int = uids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (flagged) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      _argIndex = 3
      for (_item: Long in uids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores a fetched body for one message and, in the same UPDATE, refreshes its snippet, reply-to
   * address and threading fields.
   */
  public override suspend fun setBody(
    folder: String,
    uid: Long,
    text: String?,
    html: String?,
    snippet: String,
    replyTo: String,
    inReplyTo: String?,
    refs: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET textBody = ?, htmlBody = ?, bodyLoaded = 1, snippet = ?, replyToAddr = ?, inReplyTo = ?, refs = ? WHERE folder = ? AND uid = ?"
    // bodyLoaded is written as the literal 1, so after this call the row counts as loaded even
    // when both text and html are null.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // text, html and inReplyTo may be null and are stored as SQL NULL; snippet, replyTo and refs
      // are always bound as text.
      if (text == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, text)
      }
      _argIndex = 2
      if (html == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, html)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, snippet)
      _argIndex = 4
      _stmt.bindText(_argIndex, replyTo)
      _argIndex = 5
      if (inReplyTo == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, inReplyTo)
      }
      _argIndex = 6
      _stmt.bindText(_argIndex, refs)
      _argIndex = 7
      _stmt.bindText(_argIndex, folder)
      _argIndex = 8
      // folder and uid at positions 7 and 8 pick the row; when no row matches, nothing changes and
      // no error is raised.
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the listed uids from one folder's messages; an empty list deletes nothing. This
   * statement names only the messages table, and attachment rows have their own deleteAttachments
   * taking the same folder and uids.
   */
  public override suspend fun deleteMessages(folder: String, uids: List<Long>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE folder = ? AND uid IN (")
    val _inputSize: Int = uids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, folder)
      _argIndex = 2
      for (_item: Long in uids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every message of one folder; the attachments table has its own clearAttachments with
   * the same folder argument.
   */
  public override suspend fun clearFolder(folder: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE folder = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, folder)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes attachment rows for the listed uids of one folder; uids [3, 4] bind to positions 2 and
   * 3 after the folder.
   */
  public override suspend fun deleteAttachments(folder: String, uids: List<Long>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM attachments WHERE folder = ? AND uid IN (")
    val _inputSize: Int = uids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, folder)
      _argIndex = 2
      for (_item: Long in uids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all attachment rows for one folder, whatever their uid.
   */
  public override suspend fun clearAttachments(folder: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM attachments WHERE folder = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, folder)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one queued message by id; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun unqueue(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM outbox WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records a failed send: the attempt count goes up by one and lastError is replaced by err, so a
   * row with attempts 2 reads back as 3 afterwards.
   */
  public override suspend fun failed(id: Long, err: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE outbox SET attempts = attempts + 1, lastError = ? WHERE id = ?"
    // The increment happens inside SQL, so the method never reads the old count itself and the new
    // value is based on whatever is stored when the UPDATE runs.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, err)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converters this DAO needs; the list is empty because every property maps
   * straight to TEXT, INTEGER or BLOB through bindText, bindLong and bindBlob.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
