/*
 * Implements MailDb for Room: it creates the four tables at schema version 1, checks an existing
 * file's tables against the expected columns, keys and index, and hands out one shared MailDao.
 * Room calls createOpenDelegate when the database is opened. On a new file the delegate's
 * createAllTables runs. On an existing file onValidateSchema confirms it matches, and onOpen then
 * starts change tracking. createInvalidationTracker names the same four tables, so writes made
 * through the DAO can wake its Flow queries.
 */
package com.telvovel.ezmail.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MailDb_Impl : MailDb() {
  /**
   * Built on the first dao() call and kept for the life of this database object. Kotlin's default
   * lazy is synchronized, so concurrent first calls still end up with one instance.
   */
  private val _mailDao: Lazy<MailDao> = lazy {
    MailDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 passed here must equal the version on MailDb's @Database annotation. The first
    // hash is the same string createAllTables stores in room_master_table, and Room compares the
    // stored value with it on later opens to notice a file whose schema does not belong to this
    // code.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "e9ccac2385959797e4b47a2a195d4ff5", "a92c313d5ffe2c268920de00efaf556f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // fullName is the only key column, so upsertFolder replaces an existing folder with the
        // same fullName, and folder(name) returns at most one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`fullName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `role` TEXT NOT NULL, `unread` INTEGER NOT NULL, `total` INTEGER NOT NULL, `uidValidity` INTEGER NOT NULL, `lastNotifiedUid` INTEGER NOT NULL, PRIMARY KEY(`fullName`))")
        // The composite key (folder, uid) lets the same uid appear in two folders. It is also what
        // makes insertIgnore in replaceMessages skip rows already cached: inserting (INBOX, 42) a
        // second time leaves the first row and its loaded body untouched, and updateFlags then
        // refreshes only the flags.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`folder` TEXT NOT NULL, `uid` INTEGER NOT NULL, `messageId` TEXT, `fromAddr` TEXT NOT NULL, `toAddr` TEXT NOT NULL, `ccAddr` TEXT NOT NULL, `replyToAddr` TEXT NOT NULL, `subject` TEXT NOT NULL, `dateMs` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `flagged` INTEGER NOT NULL, `answered` INTEGER NOT NULL, `hasAttachments` INTEGER NOT NULL, `snippet` TEXT NOT NULL, `textBody` TEXT, `htmlBody` TEXT, `bodyLoaded` INTEGER NOT NULL, `inReplyTo` TEXT, `refs` TEXT NOT NULL, PRIMARY KEY(`folder`, `uid`))")
        // Serves messagesFlow and searchLocal, which filter on folder and sort by dateMs
        // descending, and also the MIN(dateMs) lookup in oldestDateMs.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_folder_dateMs` ON `messages` (`folder`, `dateMs`)")
        // Keyed by (folder, uid, partPath), so upsertAttachments overwrites a part already stored
        // for the same message. No foreign key ties these rows to messages, which is why
        // replaceMessages deletes attachments by uid alongside the messages.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`folder` TEXT NOT NULL, `uid` INTEGER NOT NULL, `partPath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `contentId` TEXT, `inline` INTEGER NOT NULL, `dataUri` TEXT, PRIMARY KEY(`folder`, `uid`, `partPath`))")
        // With AUTOINCREMENT, SQLite never reuses an id after unqueue deletes its row. The id
        // returned by queue therefore keeps pointing at that one entry for failed and unqueue.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raw` BLOB NOT NULL, `subject` TEXT NOT NULL, `toSummary` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT)")
        // Room's bookkeeping table holds the identity hash checked on later opens. INSERT OR
        // REPLACE keeps it to a single row even if this step runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9ccac2385959797e4b47a2a195d4ff5')")
      }

      // Drops the four entity tables but not room_master_table. Running it discards every cached
      // folder and message, every attachment row and every queued outbox entry.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      // Nothing extra happens after a new file is created; all tables come from createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Has to run on every open so the invalidation tracker can watch writes. Without it, Flow
      // queries such as foldersFlow or outboxCount would not emit again after changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration step; this schema declares no
      // FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order folders, messages, attachments, outbox and returns at the
      // first mismatch. The failure text shows both the expected and the found description of that
      // one table, so later tables are not reported.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key, 0 for columns outside
        // it, and true marks NOT NULL; each must agree with the CREATE TABLE text above.
        _columnsFolders.put("fullName", TableInfo.Column("fullName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("total", TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("uidValidity", TableInfo.Column("uidValidity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("lastNotifiedUid", TableInfo.Column("lastNotifiedUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "folders")
        // Compares columns, key positions, foreign keys and indices read from the open file
        // against the expected description. A column whose type or nullability differs from the
        // folders CREATE TABLE statement makes this check fail.
        if (!_infoFolders.equals(_existingFolders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |folders(com.telvovel.ezmail.data.FolderEntity).
              | Expected:
              |""".trimMargin() + _infoFolders + """
              |
              | Found:
              |""".trimMargin() + _existingFolders)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("folder", TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 for folder and 2 for uid mirror PRIMARY KEY(folder, uid) in createAllTables.
        _columnsMessages.put("uid", TableInfo.Column("uid", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fromAddr", TableInfo.Column("fromAddr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("toAddr", TableInfo.Column("toAddr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ccAddr", TableInfo.Column("ccAddr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToAddr", TableInfo.Column("replyToAddr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("dateMs", TableInfo.Column("dateMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("seen", TableInfo.Column("seen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("flagged", TableInfo.Column("flagged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("answered", TableInfo.Column("answered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("hasAttachments", TableInfo.Column("hasAttachments", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("snippet", TableInfo.Column("snippet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("textBody", TableInfo.Column("textBody", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("htmlBody", TableInfo.Column("htmlBody", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("bodyLoaded", TableInfo.Column("bodyLoaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("inReplyTo", TableInfo.Column("inReplyTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("refs", TableInfo.Column("refs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must describe the index exactly as createAllTables creates it, including its name,
        // non-unique flag, columns and ASC orders. Otherwise a messages table that is correct in
        // every other way still fails validation.
        _indicesMessages.add(TableInfo.Index("index_messages_folder_dateMs", false, listOf("folder", "dateMs"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.telvovel.ezmail.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttachments.put("folder", TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("uid", TableInfo.Column("uid", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // Attachments reuse the message key columns at positions 1 and 2 and add partPath at
        // position 3, matching PRIMARY KEY(folder, uid, partPath).
        _columnsAttachments.put("partPath", TableInfo.Column("partPath", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("contentId", TableInfo.Column("contentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("inline", TableInfo.Column("inline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("dataUri", TableInfo.Column("dataUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAttachments: TableInfo = TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments)
        val _existingAttachments: TableInfo = read(connection, "attachments")
        if (!_infoAttachments.equals(_existingAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |attachments(com.telvovel.ezmail.data.AttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingAttachments)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the whole primary key of outbox, at position 1.
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("raw", TableInfo.Column("raw", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("toSummary", TableInfo.Column("toSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(com.telvovel.ezmail.data.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        // Reached only when all four tables match their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no FTS shadow tables and no views. The four names
   * listed are the tables whose writes notify observers, and that notification is how
   * messagesFlow, attachmentsFlow and outboxCount refresh.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "folders", "messages", "attachments", "outbox")
  }

  /**
   * Deletes the rows of all four tables but keeps the tables themselves and room_master_table, so
   * schema validation still passes on the next open.
   */
  public override fun clearAllTables() {
    super.performClear(false, "folders", "messages", "attachments", "outbox")
  }

  /**
   * Maps MailDao to the converter classes listed by MailDao_Impl.requiredConverters, so Room can
   * check that any converter it needs has been supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MailDao::class, MailDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Empty, because no auto-migration spec classes are declared for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the one lazily built instance, so every caller shares a single MailDao for this
   * database object.
   */
  public override fun dao(): MailDao = _mailDao.value
}
