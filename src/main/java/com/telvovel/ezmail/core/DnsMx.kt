package com.telvovel.ezmail.core

import java.io.ByteArrayOutputStream

/**
 * Minimal DNS MX support: builds a TYPE=MX query and parses the answer
 * section out of the raw reply bytes.
 */
object DnsMx {

    fun query(domain: String, id: Int = 0x4D58): ByteArray {
        val out = ByteArrayOutputStream()
        fun u16(v: Int) { out.write((v shr 8) and 0xFF); out.write(v and 0xFF) }
        u16(id)
        u16(0x0100)             // standard query, recursion desired
        u16(1); u16(0); u16(0); u16(0)
        for (label in domain.trimEnd('.').split('.')) {
            val b = label.toByteArray(Charsets.US_ASCII)
            out.write(b.size); out.write(b)
        }
        out.write(0)            // root
        u16(15); u16(1)         // TYPE=MX (15), CLASS=IN (1)
        return out.toByteArray()
    }

    /** Parse MX answers out of a DNS reply, sorted by preference (lowest first). */
    fun parse(msg: ByteArray): List<String> = runCatching {
        fun u16(o: Int) = ((msg[o].toInt() and 0xFF) shl 8) or (msg[o + 1].toInt() and 0xFF)

        fun name(start: Int): Pair<String, Int> {
            val labels = ArrayList<String>(); var pos = start; var end = -1; var hops = 0
            while (true) {
                val len = msg[pos].toInt() and 0xFF
                if (len == 0) { if (end < 0) end = pos + 1; break }
                if ((len and 0xC0) == 0xC0) {          // compression pointer
                    if (end < 0) end = pos + 2
                    pos = u16(pos) and 0x3FFF
                    check(++hops <= 20) { "loop" }
                    continue
                }
                labels += String(msg, pos + 1, len, Charsets.US_ASCII); pos += 1 + len
            }
            return labels.joinToString(".") to end
        }

        val qd = u16(4); val an = u16(6)
        var p = 12
        repeat(qd) { val (_, e) = name(p); p = e + 4 }     // + QTYPE,QCLASS
        val out = ArrayList<Pair<Int, String>>()
        repeat(an) {
            p = name(p).second
            val type = u16(p); p += 8                      // type,class,ttl
            val rdlen = u16(p); p += 2
            if (type == 15) out += u16(p) to name(p + 2).first   // preference + exchange
            p += rdlen
        }
        out.sortedBy { it.first }.map { it.second }
    }.getOrDefault(emptyList())
}
