/*
 * Tests for the "find my settings" flow. The editor path goes through MailViewModel, the
 * autoconfig parsing goes through AutoDiscovery with its fetch and mx lambdas replaced, and the MX
 * path goes through DiscoveryNet. Each test gets its own DnsResponder. Its loopback port is
 * written into DiscoveryNet.dnsServer before the test runs, and the responder is closed after, so
 * MX queries never leave the machine.
 */
package com.telvovel.ezmail

import com.telvovel.ezmail.core.AutoDiscovery
import com.telvovel.ezmail.core.DiscoveryNet
import com.telvovel.ezmail.core.Providers
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import com.telvovel.ezmail.ui.MailViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/** "Find my settings". MX look-ups go to a DNS responder on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /** Answers MX queries from [mx] (domain -> exchanges, best first); other domains get no answer records. */
    private class DnsResponder(private val mx: Map<String, List<String>>) : AutoCloseable {
        /**
         * Port 0 binds a free ephemeral port on loopback. startDns reads it back through
         * localPort.
         */
        val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        private val worker = thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // close() makes the blocked receive throw, and that ends the thread. This is the
                // only way out of the loop.
                runCatching { socket.receive(p) }.onFailure { return@thread }
                // The copy keeps only this datagram's bytes, because buf is reused for every
                // query.
                val q = buf.copyOf(p.length)
                // A DNS header is 12 bytes, so the question name starts at offset 12.
                var i = 12
                val labels = mutableListOf<String>()
                // Each label is a length byte followed by that many characters, and a zero byte
                // ends the name. For "hosted.example", 6 "hosted" 7 "example" 0 leaves i on the
                // zero byte at offset 27.
                while (q[i].toInt() != 0) { labels += String(q, i + 1, q[i].toInt()); i += q[i] + 1 }
                // A domain not in the map gives an empty list, which produces a valid reply with
                // zero answers.
                val answers = mx[labels.joinToString(".")].orEmpty()
                val out = ByteArrayOutputStream()
                fun u16(v: Int) { out.write(v shr 8); out.write(v and 0xFF) }
                // The header echoes the query ID. Flags 0x8180 mark a response with recursion
                // desired and available and no error. The counts are one question, answers.size
                // answers, and no authority or additional records.
                u16(((q[0].toInt() and 0xFF) shl 8) or (q[1].toInt() and 0xFF)); u16(0x8180); u16(1); u16(answers.size); u16(0); u16(0)
                // This copies the question back: the name through its zero byte plus 4 bytes of
                // QTYPE and QCLASS, so the length is i + 1 + 4 - 12.
                out.write(q, 12, i + 5 - 12)
                answers.forEachIndexed { n, host ->
                    val name = ByteArrayOutputStream()
                    host.split('.').forEach { name.write(it.length); name.write(it.toByteArray()) }
                    name.write(0)
                    // 0xC00C is a compression pointer to the question name at offset 12. Then come
                    // type 15 (MX), class IN and a TTL of 300 split over two u16s. RDLENGTH is the
                    // name plus the 2-byte preference. Preferences run 10, 20 and so on, so the
                    // list order is the best-first order.
                    u16(0xC00C); u16(15); u16(1); u16(0); u16(300); u16(name.size() + 2); u16(10 * (n + 1))
                    out.write(name.toByteArray())
                }
                val a = out.toByteArray()
                socket.send(DatagramPacket(a, a.size, p.socketAddress))
            }
        }
        /**
         * Closing first unblocks the worker, and join waits at most one second for it.
         */
        override fun close() { socket.close(); worker.join(1000) }
    }

    private lateinit var dns: DnsResponder

    @Before fun startDns() {
        dns = DnsResponder(mapOf("hosted.example" to listOf("sunfire-relay.mxrouting.net", "backup.mxrouting.net")))
        // DiscoveryNet is global, so every lookup in this test goes to the responder.
        DiscoveryNet.dnsServer = InetSocketAddress(InetAddress.getLoopbackAddress(), dns.socket.localPort)
    }

    @After fun stopDns() = dns.close()

    /**
     * A malformed address is rejected at once with an error and no lookup. gmail.com resolves to a
     * built-in provider. A domain with no autoconfig and no MX records falls back to manual entry
     * with the advanced fields shown.
     */
    @Test fun findMySettingsFromTheEditor() {
        val vm = MailViewModel(testApp())
        vm.updateEditor { it.copy(account = it.account.copy(email = "not an address")) }
        vm.discover()
        assertEquals("Enter the full email address first.", vm.editor.value!!.error)

        vm.updateEditor { it.copy(account = it.account.copy(email = "me@gmail.com")) }
        vm.discover()
        waitFor("lookup") { !vm.editor.value!!.busy }
        assertEquals(Providers.GMAIL.imap, vm.editor.value!!.account.imap)
        assertEquals(Providers.GMAIL.smtp, vm.editor.value!!.account.smtp)
        assertEquals("gmail", vm.editor.value!!.providerId)

        vm.updateEditor { it.copy(account = it.account.copy(email = "me@nobody-knows.example")) }
        vm.discover()
        waitFor("lookup") { !vm.editor.value!!.busy }
        val e = vm.editor.value!!
        assertTrue(e.showAdvanced)
        assertEquals("manual", e.providerId)
        assertTrue(e.status!!.startsWith("Couldn't find settings automatically."))
    }

    /**
     * The incoming list holds STARTTLS on 143 before SSL on 993, and the test expects the SSL
     * entry to be chosen even though it comes second.
     */
    private fun autoconfig(outgoing: String) = """<?xml version="1.0"?>
        <clientConfig version="1.1"><emailProvider id="example.org">
          <incomingServer type="imap"><hostname>imap.example.org</hostname><port>143</port>
            <socketType>STARTTLS</socketType><username>%EMAILLOCALPART%</username></incomingServer>
          <incomingServer type="imap"><hostname>imap.example.org</hostname><port>993</port>
            <socketType>SSL</socketType><username>%EMAILADDRESS%</username></incomingServer>
          $outgoing
        </emailProvider></clientConfig>"""

    @Test fun autoconfigFileGivesBothServers() {
        val smtp = """<outgoingServer type="smtp"><hostname>smtp.example.org</hostname><port>587</port>
            <socketType>STARTTLS</socketType><username>%EMAILADDRESS%</username></outgoingServer>"""
        // The lambdas replace the network, so only the XML decides the result. The username comes
        // from the chosen server's %EMAILADDRESS%.
        val found = AutoDiscovery(fetch = { autoconfig(smtp) }, mx = { emptyList() }).discover("me@example.org")!!
        assertEquals(ServerConfig("imap.example.org", 993, Security.SSL_TLS), found.imap)
        assertEquals(ServerConfig("smtp.example.org", 587, Security.STARTTLS), found.smtp)
        assertEquals("me@example.org", found.username)

        val noSmtp = """<outgoingServer type="smtp"><hostname>smtp.example.org</hostname><port>25</port>
            <socketType>plain</socketType></outgoingServer>"""
        // An outgoing server with only plain transport on port 25 makes the whole result null,
        // even though a usable IMAP server was found.
        assertNull(AutoDiscovery(fetch = { autoconfig(noSmtp) }, mx = { emptyList() }).discover("me@example.org"))
    }

    @Test fun mxRecordOfAnMxrouteHostGivesThatHost() {
        // The responder maps hosted.example to "sunfire-relay.mxrouting.net", and the expected
        // host for both servers is "sunfire.mxrouting.net".
        val found = DiscoveryNet.discovery().discover("me@hosted.example")!!
        assertEquals(ServerConfig("sunfire.mxrouting.net", 993, Security.SSL_TLS), found.imap)
        assertEquals(ServerConfig("sunfire.mxrouting.net", 465, Security.SSL_TLS), found.smtp)
        // baseDomain drops a trailing dot and keeps three labels for a co.uk name but two for a
        // .com name.
        assertEquals("example.co.uk", AutoDiscovery.baseDomain("mx1.mail.example.co.uk."))
        assertEquals("example.com", AutoDiscovery.baseDomain("mx1.mail.example.com"))
    }
}
