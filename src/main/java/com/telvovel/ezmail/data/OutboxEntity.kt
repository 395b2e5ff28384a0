package com.telvovel.ezmail.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A composed message waiting to be sent. */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val raw: ByteArray,
    val subject: String,
    val toSummary: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
)
