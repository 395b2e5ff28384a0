package com.telvovel.ezmail.data

import android.content.Context
import androidx.room.Room

// Registry of open per-account Room databases (one account == one db file)
class MailDbs(
    private val context: Context,
    private val inMemory: Boolean = false,
) {
    private val open = HashMap<String, MailDb>()

    @Synchronized
    fun get(accountId: String): MailDb = open.getOrPut(accountId) {
        if (inMemory) {
            Room.inMemoryDatabaseBuilder(context, MailDb::class.java).build()
        } else {
            // A bad id throws before build, so nothing is cached for it.
            Room.databaseBuilder(context, MailDb::class.java, fileName(accountId)).build()
        }
    }

    // Close + drop one account's db file
    @Synchronized
    fun delete(accountId: String) {
        val db = open.remove(accountId)
        // Close first so the open handle is released; the file is deleted even if it was never
        // opened here.
        if (db != null) db.close()
        if (!inMemory) context.deleteDatabase(fileName(accountId))
    }

    companion object {
        // accountId is interpolated into a filename — refuse anything that isn't a plain safe token up front.
        // One database per account, named by its (validated) id
        fun fileName(accountId: String): String {
            // "work_1" becomes "mail_work_1.db"; empty ids are rejected.
            require(accountId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "bad account id" }
            return "mail_$accountId.db"
        }
    }
}
