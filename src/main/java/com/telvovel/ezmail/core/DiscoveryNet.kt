/*
 * Supplies the real lookups that AutoDiscovery is built from: an HTTPS text fetch and a one-shot
 * UDP DNS exchange for MX records. discovery() passes references to fetch and mx, so AutoDiscovery
 * depends on just those two functions. fetch turns every failure into null, while mx lets socket
 * errors and timeouts escape to its caller.
 */
package com.telvovel.ezmail.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The real network behind [AutoDiscovery]: HTTPS for autoconfig files, UDP DNS for MX records. */
object DiscoveryNet {
    /** The DNS server asked for MX records. A setting, so it can point at another resolver. */
    @Volatile var dnsServer: InetSocketAddress = InetSocketAddress("1.1.1.1", 53)

    /**
     * Bounds the HTTPS connect, the HTTPS read and the UDP receive, each on its own.
     */
    private const val TIMEOUT_MS = 5_000

    fun discovery(): AutoDiscovery = AutoDiscovery(::fetch, ::mx)

    /** HTTPS GET of [url]; null on any failure or a status other than 200. */
    fun fetch(url: String): String? = runCatching {
        val c = URL(url).openConnection() as HttpsURLConnection
        c.connectTimeout = TIMEOUT_MS
        c.readTimeout = TIMEOUT_MS
        // disconnect runs whether the read succeeds or throws, and runCatching then maps any throw
        // to null.
        try {
            if (c.responseCode == 200) c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /** MX hosts of [domain], best preference first, asked of [dnsServer]. */
    fun mx(domain: String): List<String> = DatagramSocket().use { socket ->
        socket.soTimeout = TIMEOUT_MS
        val query = DnsMx.query(domain)
        socket.send(DatagramPacket(query, query.size, dnsServer))
        // A reply longer than 4096 bytes is cut to the buffer's size by DatagramPacket.
        val buf = ByteArray(4096)
        val answer = DatagramPacket(buf, buf.size)
        // Blocks for at most soTimeout, then throws SocketTimeoutException, which mx does not
        // catch.
        socket.receive(answer)
        // Trims to the bytes actually received, so a 300-byte reply reaches the parser as 300
        // bytes rather than 4096.
        DnsMx.parse(buf.copyOf(answer.length))
    }
}
