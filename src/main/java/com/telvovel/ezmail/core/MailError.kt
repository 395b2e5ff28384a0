package com.telvovel.ezmail.core

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.MessagingException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * One error family per failure mode, so the UI can react to *why* something
 * failed, and callers can decide what's safe to retry. The original
 * exception is kept as the cause for diagnostics.
 */
sealed class MailError(message: String, cause: Throwable?) : Exception(message, cause) {
    /** Wrong credentials or rejected login. */
    class Auth(cause: Throwable?) :
        MailError("The server rejected the login. Check the address and password.", cause)

    /** No route to host / unreachable — the only kind treated as retryable. */
    class Network(cause: Throwable?) :
        MailError("Can't reach the mail server. Check your connection.", cause)

    /** TLS handshake / certificate failure — not treated as retryable. */
    class Tls(cause: Throwable?) :
        MailError("Secure connection failed (certificate or TLS problem).", cause)

    /** Any other failure, carrying a snippet of the underlying message. */
    class Server(message: String, cause: Throwable?) : MailError(message, cause)

    /** Isolation failure; carries only a message, no cause. */
    class Isolation(message: String) : MailError(message, null)

    /**
     * Auth, Tls, Server and Isolation all report false.
     */
    val retryable: Boolean get() = this is Network

    companion object {
        fun of(t: Throwable): MailError {
            // Already-typed errors come back unchanged, so calling of() again never nests
            // wrappers.
            if (t is MailError) return t

            // Walk the cause/nextException chain: a typed auth or TLS
            // failure may be wrapped inside an outer MessagingException,
            // so classifying on the outer wrapper alone would miss it.
            var inner: Throwable? = t
            while (inner != null) {
                // The first match wins, checked from the outermost throwable inward, so an outer
                // auth failure outranks a network error buried deeper.
                when (inner) {
                    is AuthenticationFailedException -> return Auth(t)
                    is SSLException -> return Tls(t)
                    is UnknownHostException,
                    is ConnectException,
                    is NoRouteToHostException,
                    is SocketTimeoutException -> return Network(t)
                }
                // The cause wins over nextException, so a chained MessagingException whose cause
                // is set never has its nextException examined.
                inner = inner.cause ?: (inner as? MessagingException)?.nextException
            }
            // Only the outermost throwable is tested here; an IOException found deeper in the
            // chain ends up as Server.
            if (t is IOException) return Network(t)
            // Surface a short snippet of the underlying exception text;
            // the full exception stays available as the cause.
            val tail = (t.message ?: t.javaClass.simpleName).take(200)
            return Server("Mail server said: $tail", t)
        }
    }
}
