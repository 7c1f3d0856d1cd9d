/*
 * Extension functions decode fixed-width integers, LEB128 varints and varint-prefixed UTF-8
 * strings from a byte array at an offset the caller supplies. Each one builds on the masked
 * single-byte read, so sign bits never spread, and an offset out of range throws the array's index
 * exception.
 */
package com.evvoza.app

import java.io.IOException

// Byte-level readers for binary payloads

internal fun ByteArray.u8(o: Int) = this[o].toInt() and 0xFF

internal fun ByteArray.u16be(o: Int) = (u8(o) shl 8) or u8(o + 1)

internal fun ByteArray.u24le(o: Int) = u8(o) or (u8(o + 1) shl 8) or (u8(o + 2) shl 16)

/**
 * Joins two big-endian halves, so a top byte of 0x80 or more gives a negative Int; for example,
 * the bytes FF FF FF FE give -2.
 */
internal fun ByteArray.i32be(o: Int) = (u16be(o) shl 16) or u16be(o + 2)

internal fun ByteArray.i32le(o: Int) = u8(o) or (u8(o + 1) shl 8) or (u8(o + 2) shl 16) or (u8(o + 3) shl 24)

internal fun ByteArray.i64be(o: Int): Long {
    var v = 0L
    for (i in 0 until 8) v = (v shl 8) or u8(o + i).toLong()
    return v
}

// unsigned LEB128 varint at start -> Pair(value, offset after the varint)
@Throws(IOException::class)
internal fun ByteArray.varuint(start: Int): Pair<Int, Int> {
    var v = 0L
    var shift = 0
    var p = start
    while (true) {
        val b = u8(p++)
        v = v or ((b and 0x7F).toLong() shl shift)
        if (b and 0x80 == 0) break
        shift += 7
        // Shifts 0, 7, 14, 21, 28 and 35 are allowed, so at most six bytes are read; a seventh
        // continuation throws.
        if (shift > 35) throw IOException("varint too long")
    }
    return v.toInt() to p
}

// a varint-prefixed utf-8 string at offset o
@Throws(IOException::class)
internal fun ByteArray.readString(o: Int): String {
    val pair = varuint(o)
    val len = pair.first
    val start = pair.second
    return String(this, start, len, Charsets.UTF_8)
}
