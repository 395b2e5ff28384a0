/*
 * Holds the account configs as one JSON string in SharedPreferences and mirrors them in a
 * StateFlow for observers. The list is loaded once at construction. upsert and remove build a new
 * list, write it, then publish it to the flow.
 */
package com.telvovel.ezmail.data

import android.content.SharedPreferences
import com.telvovel.ezmail.core.AccountConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SharedPreferences-backed account registry. Non-secret metadata only. */
class AccountStore(private val prefs: SharedPreferences) {
    private val _accounts = MutableStateFlow(load())
    val accounts: StateFlow<List<AccountConfig>> = _accounts

    fun get(id: String): AccountConfig? = _accounts.value.firstOrNull { it.id == id }

    /**
     * Synchronized so two concurrent read-modify-write calls cannot drop each other's change. A
     * matching id is replaced in place; a new id is appended.
     */
    @Synchronized
    fun upsert(a: AccountConfig) {
        val cur = _accounts.value.toMutableList()
        val idx = cur.indexOfFirst { it.id == a.id }
        if (idx >= 0) cur[idx] = a else cur.add(a)
        save(cur)
    }

    @Synchronized
    fun remove(id: String) {
        save(_accounts.value.filterNot { it.id == id })
    }

    private fun save(list: List<AccountConfig>) {
        // commit() writes synchronously rather than the asynchronous apply().
        prefs.edit().putString(KEY, AccountJson.encode(list)).commit()
        _accounts.value = list
    }

    /**
     * Any decode failure, such as corrupted JSON, yields an empty list instead of throwing from
     * the constructor.
     */
    private fun load(): List<AccountConfig> =
        runCatching { AccountJson.decode(prefs.getString(KEY, null)) }.getOrDefault(emptyList())

    companion object { private const val KEY = "accounts_v1" }
}
