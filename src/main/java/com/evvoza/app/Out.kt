/*
 * Collects bytes in an in-memory stream through chained calls, each writer returning the same Out,
 * and toByteArray copies out everything written so far. Multi-byte writers pass shifted values
 * straight to ByteArrayOutputStream.write(int), which keeps only the low eight bits.
 */
package com.evvoza.app

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.SocketAddress

/** Писатель двоичных пакетов (big- и little-endian поля, varuint, строки, адреса). */
class Out {
    private val b = ByteArrayOutputStream()
    fun u8(v: Int): Out { b.write(v); return this }
    fun bytes(a: ByteArray): Out { b.write(a); return this }
    fun u16be(v: Int): Out { b.write(v ushr 8); b.write(v); return this }
    fun u16le(v: Int): Out { b.write(v); b.write(v ushr 8); return this }
    fun u24le(v: Int): Out { b.write(v); b.write(v ushr 8); b.write(v ushr 16); return this }
    fun i32be(v: Int): Out { u16be(v ushr 16); u16be(v); return this }
    /**
     * Writes big-endian, most significant byte first.
     */
    fun i64(v: Long): Out { for (i in 56 downTo 0 step 8) b.write((v ushr i).toInt()); return this }
    fun f32le(f: Float): Out { val raw = f.toRawBits(); u16le(raw); u16le(raw ushr 16); return this }
    fun varuint(v: Int): Out {
        var x = v.toLong() and 0xFFFFFFFFL
        // Emits seven bits per byte, low group first, with the high bit meaning more follow; the
        // value is read as unsigned 32-bit, so 300 becomes 0xAC 0x02 and -1 takes five bytes.
        while (x >= 0x80) { b.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        b.write(x.toInt()); return this
    }
    /**
     * The prefix is the UTF-8 byte count, not the character count.
     */
    fun string(s: String): Out { val e = s.toByteArray(); varuint(e.size); return bytes(e) }

    /** Адрес RakNet: IPv4 побитово инвертирован, порт big-endian. */
    fun addr(a: SocketAddress): Out {
        val ia = a as? InetSocketAddress
        val ip = ia?.address?.address?.takeIf { it.size == 4 } ?: byteArrayOf(0, 0, 0, 0)
        u8(4)
        for (x in ip) b.write(x.toInt().inv() and 0xFF)
        u16be(ia?.port ?: 0)
        return this
    }

    fun toByteArray(): ByteArray = b.toByteArray()
}
