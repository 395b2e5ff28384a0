package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.MailClient

/**
 * Owns (lazily) one [MailRepository]+DB per account.
 */
class Repos(
    private val accounts: AccountStore,
    private val creds: CredentialStore,
    private val dbs: MailDbs,
    private val factory: (AccountConfig, String) -> MailClient,
) {
    private val map = HashMap<String, MailRepository>()

    /**
     * The lock makes concurrent callers for one account share a single repository, so its database
     * is never opened twice.
     */
    @Synchronized
    operator fun get(accountId: String): MailRepository = map.getOrPut(accountId) {
        MailRepository(accountId, accounts, creds, dbs.get(accountId), factory)
    }

    /** Drop an account's cached repository from the registry and hand its DB to [MailDbs.delete]. */
    @Synchronized
    fun drop(accountId: String) {
        // Removing it from the cache lets a later get build a fresh repository.
        map.remove(accountId)
        dbs.delete(accountId)
    }
}
