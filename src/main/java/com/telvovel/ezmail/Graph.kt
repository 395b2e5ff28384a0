/*
 * Builds the app's shared objects once from the application context. It wires stores backed by
 * three separate preference files, plus the mail databases, into Repos. Repos gets a factory
 * rather than a client, so a MailClient is made for each account and password on demand.
 */
package com.telvovel.ezmail

import android.content.Context
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.MailClient
import com.telvovel.ezmail.data.AccountStore
import com.telvovel.ezmail.data.CredentialStore
import com.telvovel.ezmail.data.KeystoreCipher
import com.telvovel.ezmail.data.MailDbs
import com.telvovel.ezmail.data.Repos
import com.telvovel.ezmail.sync.Notifier
import com.telvovel.ezmail.sync.SyncScheduler

/** Tiny manual DI container. */
class Graph(context: Context) {
    /**
     * Keeps the application context so the graph does not hold onto the calling activity or
     * service.
     */
    private val app = context.applicationContext

    val accounts = AccountStore(app.getSharedPreferences("accounts", Context.MODE_PRIVATE))
    val creds = CredentialStore(
        app.getSharedPreferences("credentials", Context.MODE_PRIVATE),
        KeystoreCipher(),
    )
    val settings = Settings(app.getSharedPreferences("settings", Context.MODE_PRIVATE))
    val dbs = MailDbs(app)
    val repos = Repos(
        accounts,
        creds,
        dbs,
        { acct: AccountConfig, pw: String -> MailClient(acct, pw) },
    )
    val notifier = Notifier(app)
    val scheduler = SyncScheduler(app)
}
