/*
 * Plays a Bedrock server just far enough to move consoles elsewhere. It answers the two offline
 * RakNet handshake requests, keeps one RakSession per sender address, and reads the game packets
 * those sessions deliver. It replies to network settings and login requests, and after login sends
 * a Transfer to the target. Each connection's progress goes into a shared activity line and the
 * event log, and every change reports the connection and transfer counts through onChange. tick
 * must be called regularly: it flushes the sessions, flags ignored transfers and drops connections
 * that are closed or idle.
 */
package com.evvoza.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.json.JSONObject

/**
 * Stands in for a Bedrock server that consoles can join: it answers the RakNet handshake and, once a console has
 * signed in, sends it a Transfer packet to [targetHost]:[targetPort].
 */
class TransferJoin(
    private val targetHost: String,
    private val targetPort: Int,
    private val serverGuid: () -> Long,
    private val sendRaw: (ByteArray, SocketAddress) -> Unit,
    private val onChange: (consoles: Int, transferredTo: Int, activity: String?) -> Unit,
) {

    /**
     * Total transfers sent since creation; it never goes down, even when their connections are
     * removed.
     */
    private var transfers = 0
    private var activity: String? = null
    private val conns = HashMap<SocketAddress, Conn>()

    /**
     * A datagram from an address with no connection is dropped, because only a completed request 2
     * creates one.
     */
    fun onPacket(data: ByteArray, from: SocketAddress) {
        if (data.isEmpty()) return
        val conn = conns[from]
        val id = data[0].toInt() and 0xFF
        // Datagrams of an open connection carry the 0x80 flag; everything else is an offline handshake message
        if (id and 0x80 != 0) {
            conn?.rak?.onDatagram(data)
            // Flushed right away instead of waiting for the next tick.
            conn?.rak?.flush(now())
            return
        }
        when (id) {
            OPEN_CONNECTION_REQUEST_1 -> {
                // One id byte, 16 magic bytes and the protocol byte make the 18-byte minimum.
                if (data.size < 18) return
                // Request 1 is padded to the MTU the console is probing, so 28 bytes of IP and UDP
                // headers are added back: a 1372-byte request gives 1400, and anything larger is
                // capped at 1400.
                val mtu = minOf(data.size + 28, MAX_MTU)
                // Open connection reply 1
                sendRaw(Out().u8(6).bytes(MAGIC).i64(serverGuid()).u8(0).u16be(mtu).toByteArray(), from)
            }
            OPEN_CONNECTION_REQUEST_2 -> {
                // The server address being connected to starts after the id byte and the magic,
                // and the MTU follows it.
                val p = skipAddress(data, 17) ?: return
                if (data.size < p + 2) return
                val mtu = minOf(u16be(data, p), MAX_MTU)
                // A repeated request 2 within 5 s keeps the existing session, so a resent
                // handshake doesn't reset it; an older one is replaced by a fresh session.
                if (conn == null || now() - conn.rak.created > 5000) {
                    conns[from] = Conn(from, mtu)
                    changed()
                }
                // Open connection reply 2
                sendRaw(Out().u8(8).bytes(MAGIC).i64(serverGuid()).addr(from).u16be(mtu).u8(0).toByteArray(), from)
            }
        }
    }

    fun tick(now: Long) {
        val it = conns.values.iterator()
        while (it.hasNext()) {
            val c = it.next()
            c.checkIgnored(now)
            c.rak.flush(now)
            // A connection closed by a disconnection notification has already logged why, so only
            // a timeout gets a message here.
            if (c.rak.closed || now - c.rak.lastRecv > IDLE_TIMEOUT_MS) {
                if (!c.rak.closed) c.log(if (c.transferredAt > 0L) "stopped answering after the transfer" else "timed out during the login")
                it.remove()
                changed()
            }
        }
    }

    val active: Boolean get() = conns.isNotEmpty()

    private fun changed() = onChange(conns.size, transfers, activity)

    private inner class Conn(val addr: SocketAddress, mtu: Int) {

        // Every message the session reassembles comes back into onMessage on this connection.
        val rak = RakSession(addr, mtu, sendRaw, this::onMessage)
        // Starts as the sender's IP and is replaced by the name and device once a login can be
        // read.
        var who: String = (addr as? InetSocketAddress)?.address?.hostAddress ?: addr.toString()

        // Turned on only after the network settings reply has gone out, so that reply itself is
        // sent uncompressed.
        var compressed = false

        /** When the transfer was sent to the console, 0 before that */
        var transferredAt = 0L

        var ignoredChecked = false

        fun log(text: String) {
            activity = "$who: $text"
            EventLog.add("Transfer join, $who: $text")
            changed()
        }

        fun onMessage(body: ByteArray) {
            when (body[0].toInt() and 0xFF) {
                // Connected ping, answered with a connected pong
                0 -> if (body.size >= 9) rak.send(Out().u8(3).bytes(body.copyOfRange(1, 9)).i64(now()).toByteArray(), false)
                // Connection request, answered with connection request accepted
                9 -> {
                    if (body.size < 17) return
                    // The request holds the id byte and an 8-byte client GUID, then the client's
                    // timestamp, which the reply echoes back.
                    val pingTime = i64be(body, 9)
                    // The accepted reply carries the console's own address, system index 0, 20
                    // placeholder addresses and two timestamps.
                    val o = Out().u8(16).addr(addr).u16be(0)
                    repeat(20) { o.bytes(EMPTY_ADDRESS) }
                    rak.send(o.i64(pingTime).i64(now()).toByteArray())
                    log("connected to this phone")
                }
                // Game packet batch
                254 -> try {
                    // A broken batch is only logged, and the connection stays open.
                    for ((id, payload) in decodeBatch(body, compressed)) onGamePacket(id, payload)
                } catch (e: Exception) {
                    log("bad game packet: $e")
                }
                // Disconnection notification
                21 -> {
                    log(if (transferredAt > 0L)
                        "left %.1f s after the transfer (it should be joining the server now)".format((now() - transferredAt) / 1000.0)
                    else
                        "left before the transfer")
                    rak.closed = true
                }
            }
        }

        fun sendGame(id: Int, payload: ByteArray) = rak.send(encodeBatch(id, payload, compressed))

        fun onGamePacket(id: Int, body: ByteArray) {
            when (id) {
                REQUEST_NETWORK_SETTINGS -> {
                    // The protocol number is read big-endian and only goes into the log; -1 means
                    // the body was too short.
                    val protocol = if (body.size >= 4) i32be(body, 0) else -1
                    // Compression from here on, no client throttling
                    sendGame(NETWORK_SETTINGS, Out().u16le(1).u16le(0).u8(0).u8(0).f32le(0f).toByteArray())
                    compressed = true
                    log("network settings sent (console protocol $protocol)")
                }
                LOGIN -> {
                    // If the login can't be parsed, the IP address stays as the label.
                    describeLogin(body)?.let { who = it }
                    // Login success, then hand the console over to the target server
                    sendGame(PLAY_STATUS, Out().i32be(0).toByteArray())
                    // Host as a string, port as little-endian 16 bits, then two zero flag bytes.
                    sendGame(TRANSFER, Out().string(targetHost).u16le(targetPort).u8(0).u8(0).toByteArray())
                    transferredAt = now()
                    transfers++
                    log("signed in, sent to $targetHost:$targetPort")
                }
                DISCONNECT -> log("console disconnected: ${disconnectMessage(body)}")
            }
        }

        /** A console still connected ten seconds after the transfer has ignored it */
        fun checkIgnored(now: Long) {
            // Runs only once per connection: ignoredChecked stops the message from repeating on
            // later ticks.
            if (transferredAt == 0L || ignoredChecked || now - transferredAt < IGNORED_AFTER_MS) return
            ignoredChecked = true
            if (!rak.closed) log("still connected 10 s after the transfer: the console ignored it")
        }
    }

    companion object {
        private const val OPEN_CONNECTION_REQUEST_1 = 5
        private const val OPEN_CONNECTION_REQUEST_2 = 7

        private const val LOGIN = 1
        private const val PLAY_STATUS = 2
        private const val DISCONNECT = 5
        private const val TRANSFER = 85
        private const val REQUEST_NETWORK_SETTINGS = 193
        private const val NETWORK_SETTINGS = 143

        private const val MAX_MTU = 1400
        private const val IGNORED_AFTER_MS = 10_000L
        private const val IDLE_TIMEOUT_MS = 20_000L

        // RakNet offline message magic
        private val MAGIC = byteArrayOf(
            0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00, 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(), 0xFE.toByte(),
            0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0xFD.toByte(), 0x12, 0x34, 0x56, 0x78,
        )

        // Placeholder IPv4 address (255.255.255.255:0) for the system address list
        private val EMPTY_ADDRESS = byteArrayOf(0x04, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x00, 0x00)

        private val DEVICES = mapOf(
            1 to "Android", 2 to "iOS", 3 to "macOS", 7 to "Windows", 8 to "Windows", 11 to "PlayStation",
            12 to "Switch", 13 to "Xbox", 15 to "Linux",
        )

        /**
         * Milliseconds from a monotonic clock, so wall-clock changes don't affect timeouts; tick
         * compares its own now against these stamps and must be given values on the same scale.
         */
        private fun now() = System.nanoTime() / 1_000_000

        /** Reads the sender out of the login: the player's name and their console's device */
        private fun describeLogin(payload: ByteArray): String? = try {
            // The first 4 bytes are the protocol number, then a varuint gives the length of the
            // connection request.
            val (len, off) = varuint(payload, 4)
            val request = payload.copyOfRange(off, off + len)
            // Inside it come a little-endian length with the chain JSON, then a little-endian
            // length with the client data token.
            val chainLength = i32le(request, 0)
            val chain = JSONObject(String(request, 4, chainLength))
            val dataLength = i32le(request, chainLength + 4)
            val client = jwtPayload(String(request, chainLength + 8, dataLength))

            val parts = ArrayList<String>()
            chain.optJSONArray("chain")?.let { for (i in 0 until it.length()) parts.add(it.getString(i)) }
            chain.optString("Certificate").takeIf { it.isNotEmpty() }?.let {
                JSONObject(it).optJSONArray("chain")?.let { chain -> for (i in 0 until chain.length()) parts.add(chain.getString(i)) }
            }
            chain.optString("Token").takeIf { it.isNotEmpty() }?.let { parts.add(it) }

            var name: String? = null
            // Later tokens overwrite the name when they carry one and otherwise keep the last name
            // found; the client data's ThirdPartyName is used only if no token gives one.
            for (part in parts) {
                val p = jwtPayload(part) ?: continue
                name = p.optJSONObject("extraData")?.optString("displayName")?.takeIf { it.isNotEmpty() }
                    ?: p.optString("xname").takeIf { it.isNotEmpty() }
                    ?: name
            }
            name = name ?: client?.optString("ThirdPartyName")?.takeIf { it.isNotEmpty() }
            // An unknown DeviceOS value still shows up: with no name and DeviceOS 99 the result is
            // "Someone (device 99)".
            val device = client?.let { DEVICES[it.optInt("DeviceOS", -1)] ?: "device ${it.optInt("DeviceOS", -1)}" }
            val version = client?.optString("GameVersion")?.takeIf { it.isNotEmpty() }
            (name ?: "Someone") + listOfNotNull(device, version).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
        } catch (_: Exception) {
            null
        }

        private fun jwtPayload(token: String): JSONObject? = try {
            // Only the middle (payload) segment is decoded, with base64url characters mapped to
            // the standard alphabet.
            val part = token.split('.')[1].replace('-', '+').replace('_', '/')
            // Padding brings the length to a multiple of 4: a 10-character segment gets "==", and
            // an 8-character one gets none.
            JSONObject(String(Base64.getDecoder().decode(part + "=".repeat((4 - part.length % 4) % 4))))
        } catch (_: Exception) {
            null
        }

        private fun disconnectMessage(body: ByteArray): String = try {
            val (zigzag, o) = varuint(body, 0)
            // Zigzag decoding: 3 becomes (1) xor -1 = -2, and 4 becomes 2.
            val reason = (zigzag ushr 1) xor -(zigzag and 1)
            val (skip, o2) = varuint(body, o)
            // A message string is read only when the second varuint is zero; otherwise the result
            // has just the reason.
            val message = if (skip == 0) readString(body, o2) else ""
            "reason $reason" + if (message.isNotEmpty()) ", \"$message\"" else ""
        } catch (_: Exception) {
            "unreadable"
        }

        /** Steps past one address (IPv4 or IPv6) in a connect request, or null when it's missing */
        private fun skipAddress(b: ByteArray, o: Int): Int? {
            if (b.size <= o) return null
            // IPv4 takes a family byte, 4 address bytes and a 2-byte port; IPv6 takes 29 bytes.
            // The caller checks that the data reaches past the result.
            return if ((b[o].toInt() and 0xFF) == 4) o + 7 else o + 29
        }

        /** Game packets ride in batches with an uncompressed varuint length per packet; compression is all or nothing */
        private fun encodeBatch(id: Int, payload: ByteArray, compressed: Boolean): ByteArray {
            val packet = Out().varuint(id).bytes(payload).toByteArray()
            // Example: id 9 with a 5-byte payload gives a 6-byte packet, and the batch is 0x06
            // followed by those 6 bytes.
            val batch = Out().varuint(packet.size).bytes(packet).toByteArray()
            val o = Out().u8(254)
            // Compression algorithm 0 is zlib (raw deflate)
            if (compressed) o.u8(0).bytes(deflate(batch)) else o.bytes(batch)
            return o.toByteArray()
        }

        /** Returns (packet id, payload) with the compression byte and the per-packet header already stripped */
        private fun decodeBatch(body: ByteArray, compressed: Boolean): List<Pair<Int, ByteArray>> {
            var raw = body.copyOfRange(1, body.size)
            if (compressed) {
                val comp = raw[0].toInt() and 0xFF
                raw = raw.copyOfRange(1, raw.size)
                // Algorithm 255 means the batch wasn't compressed; any other unknown value throws,
                // and onMessage catches and logs it.
                raw = when (comp) {
                    0 -> inflate(raw)
                    255 -> raw
                    else -> throw IOException("compression $comp isn't supported")
                }
            }
            val out = ArrayList<Pair<Int, ByteArray>>()
            var o = 0
            while (o < raw.size) {
                val (len, lo) = varuint(raw, o)
                val pkt = raw.copyOfRange(lo, lo + len)
                o = lo + len
                val (header, ho) = varuint(pkt, 0)
                // Only the low 10 bits of the header are the packet id, so a header of 0x0C01
                // gives id 1.
                out.add((header and 0x3FF) to pkt.copyOfRange(ho, pkt.size))
            }
            return out
        }

        private fun deflate(data: ByteArray): ByteArray {
            val d = Deflater(6, /* nowrap = raw deflate */ true)
            d.setInput(data); d.finish()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Drains until the compressor reports it is finished, 8 KiB at a time; end frees the
            // compressor's native memory.
            while (!d.finished()) out.write(buf, 0, d.deflate(buf))
            d.end()
            return out.toByteArray()
        }

        private fun inflate(data: ByteArray): ByteArray {
            val inf = Inflater(true)
            inf.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            try {
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // Stops when no output comes and more input or a dictionary would be needed,
                    // so truncated data can't spin forever.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, n)
                    // Output over 8 MiB throws, which caps how much a small compressed batch can
                    // expand.
                    if (out.size() > 8 * 1024 * 1024) throw IOException("game packet too big")
                }
            } finally {
                inf.end()
            }
            return out.toByteArray()
        }
    }
}

/*
 * Top-level functions decode fixed-width integers, LEB128 varints and varint-prefixed UTF-8
 * strings from a byte array at an offset the caller supplies. Each one builds on the masked
 * single-byte read, so sign bits never spread, and an offset out of range throws the array's index
 * exception.
 */
// Byte-level readers for binary payloads

internal fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

internal fun u16be(b: ByteArray, o: Int) = (u8(b, o) shl 8) or u8(b, o + 1)

internal fun u24le(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8) or (u8(b, o + 2) shl 16)

/**
 * Joins two big-endian halves, so a top byte of 0x80 or more gives a negative Int; for example,
 * the bytes FF FF FF FE give -2.
 */
internal fun i32be(b: ByteArray, o: Int) = (u16be(b, o) shl 16) or u16be(b, o + 2)

internal fun i32le(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8) or (u8(b, o + 2) shl 16) or (u8(b, o + 3) shl 24)

internal fun i64be(b: ByteArray, o: Int): Long {
    var v = 0L
    for (i in 0 until 8) v = (v shl 8) or u8(b, o + i).toLong()
    return v
}

// unsigned LEB128 varint at start -> Pair(value, offset after the varint)
@Throws(IOException::class)
internal fun varuint(data: ByteArray, start: Int): Pair<Int, Int> {
    var v = 0L
    var shift = 0
    var p = start
    while (true) {
        val b = u8(data, p++)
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
internal fun readString(data: ByteArray, o: Int): String {
    val (len, start) = varuint(data, o)
    return String(data, start, len, Charsets.UTF_8)
}
