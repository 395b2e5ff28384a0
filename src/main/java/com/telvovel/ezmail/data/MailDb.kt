/*
 * Declares the Room database over the folder, message, attachment and outbox tables, exposing one
 * MailDao.
 */
package com.telvovel.ezmail.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [FolderEntity::class, MessageEntity::class, AttachmentEntity::class, OutboxEntity::class], version = 1, exportSchema = false)
abstract class MailDb : RoomDatabase() { abstract fun dao(): MailDao }
