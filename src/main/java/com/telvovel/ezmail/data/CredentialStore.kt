/*
 * Saves each account's password under a per-account key; for example, id "a1" becomes "pw_a1". put
 * encrypts the UTF-8 password, passing the id's UTF-8 bytes as the cipher's second argument, and
 * stores the result as unwrapped Base64. get reverses both steps with the same id bytes.
 */
package com.telvovel.ezmail.data

import android.content.SharedPreferences
import android.util.Base64

/** Stores account passwords encrypted by [SecretCipher], bound to the account id. */
class CredentialStore(
    private val prefs: SharedPreferences,
    private val cipher: SecretCipher,
) {
    private fun keyFor(accountId: String) = "pw_$accountId"

    fun put(accountId: String, password: String) {
        val encrypted = cipher.encrypt(password.toByteArray(Charsets.UTF_8), accountId.toByteArray(Charsets.UTF_8))
        // commit() writes synchronously, as in AccountStore.
        prefs.edit().putString(keyFor(accountId), Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()
    }

    /**
     * Returns null when nothing is stored, or when Base64 decoding or decryption throws.
     */
    fun get(accountId: String): String? {
        val stored = prefs.getString(keyFor(accountId), null) ?: return null
        return runCatching {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            String(cipher.decrypt(bytes, accountId.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * Checks only that the key exists, not that the stored value still decrypts.
     */
    fun has(accountId: String): Boolean = prefs.contains(keyFor(accountId))

    fun remove(accountId: String) {
        prefs.edit().remove(keyFor(accountId)).commit()
    }
}
