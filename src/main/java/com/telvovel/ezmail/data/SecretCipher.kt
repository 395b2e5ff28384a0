/*
 * Declares a pluggable seal for secrets kept at rest: encrypt turns plaintext into a blob and
 * decrypt turns a blob back into plaintext, each taking an aad byte array alongside the data.
 */
package com.telvovel.ezmail.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Pluggable at-rest secret seal.
 */
interface SecretCipher {
    fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray

    /**
     * Lists these checked exceptions for Java callers; Kotlin callers are not made to catch them,
     * so wrap calls wherever a failed decrypt must be handled.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(blob: ByteArray, aad: ByteArray): ByteArray
}
