/*
 * Encrypts and decrypts byte blobs with an AES-256 GCM key held in the Android Keystore under
 * alias. Both encrypt and decrypt call key(), which loads the store and returns the existing
 * entry, or creates the key on first use. encrypt lets the cipher choose a fresh IV and puts it in
 * front of the output. decrypt reads those 12 bytes back and checks the rest against the same aad,
 * so a changed blob or a different aad makes doFinal throw AEADBadTagException.
 */
package com.telvovel.ezmail.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM with a key that never leaves the Android Keystore. The blob is the 12-byte IV followed
 * by the ciphertext and its tag; [SecretCipher.encrypt]'s aad is bound to it.
 */
class KeystoreCipher(private val alias: String = "ezmail_credentials") : SecretCipher {

    /**
     * Loads the keystore on every call rather than caching the key, so each encrypt or decrypt
     * starts from the store's current entry.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    override fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.ENCRYPT_MODE, key())
        c.updateAAD(aad)
        // For a 20-byte plain input the blob is 12 IV bytes, then 20 ciphertext bytes, then a
        // 16-byte tag: 48 bytes in all.
        return c.iv + c.doFinal(plain)
    }

    override fun decrypt(blob: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORMATION)
        // The IV is taken from the blob's first 12 bytes, the same place encrypt put it.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
        c.updateAAD(aad)
        // For the 48-byte blob above, the 36 bytes from offset 12 are checked and decrypted back
        // to the 20 original bytes.
        return c.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }

    private companion object {
        const val STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
