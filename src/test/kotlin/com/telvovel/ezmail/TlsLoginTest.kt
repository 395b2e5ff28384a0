/*
 * Starts GreenMail with IMAPS and SMTPS using a freshly generated self-signed certificate for
 * 127.0.0.1. It builds an SSLSocketFactory that trusts only that certificate and runs
 * MailClient.testLogin through it. The login succeeds by IP and fails with MailError.Tls by
 * "localhost", so hostname verification still applies with a custom factory. The keystore system
 * properties must be set before GreenMail starts.
 */
package com.telvovel.ezmail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.MailClient
import com.telvovel.ezmail.core.MailError
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The account editor's login test over TLS, on the JVM's own TLS (Robolectric's Conscrypt refuses
 * GreenMail's server ciphers): a socket factory with a private trust store still checks the
 * server's name.
 */
class TlsLoginTest {
    @Test fun aPrivateTrustStoreStillChecksTheServerName() {
        // The server's certificate names 127.0.0.1 only; the client trusts it through its own factory.
        val keys = File.createTempFile("server", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(
            "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.path, "-storepass", "changeit",
        ).inheritIO().start().waitFor()
        System.setProperty("greenmail.tls.keystore.file", keys.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        val setups = listOf(ServerSetup.PROTOCOL_IMAPS, ServerSetup.PROTOCOL_SMTPS).map { ServerSetup(0, "127.0.0.1", it).dynamicPort() }
        // The server reads the keystore properties set just above when it starts.
        val gm = GreenMail(setups.toTypedArray()).apply { start() }
        try {
            gm.setUser("ann@example.com", "ann@example.com", "secret")
            val cert = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }
                .getCertificate("server")
            // The trust store holds only the generated certificate, so the factory accepts this
            // server and no public CA.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", cert) }) }
            val factory = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
            fun login(host: String) = MailClient(
                AccountConfig(
                    "ann", "Ann", "Ann", "ann@example.com", "ann@example.com",
                    ServerConfig(host, gm.imaps.port, Security.SSL_TLS), ServerConfig(host, gm.smtps.port, Security.SSL_TLS),
                    Presets.PALETTE[0],
                ),
                "secret", sslSocketFactory = factory,
            ).testLogin()

            login("127.0.0.1")
            // It is the same server and the same trusted certificate, but "localhost" is not named
            // in it, so the login fails with MailError.Tls.
            assertThrows(MailError.Tls::class.java) { login("localhost") }
        } finally { gm.stop() }
    }
}
