/*
 * Relays a game's LAN discovery and connection traffic to a remote server. One thread inside run
 * drives a selector with three kinds of keys: the LAN socket, a status socket that probes the
 * server, and one connected socket per console session. Pongs from the server refresh a cached
 * status string, which is rewritten and then used to answer console pings. When a transfer
 * listener is given, every non-ping LAN packet goes to TransferJoin and no sessions are made.
 * Otherwise a per-console session is created on a connection request and expires when idle, and
 * counts are reported through onChange.
 */
package com.evvoza.app

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlin.random.Random
import org.json.JSONObject

/**
 * A userspace Minecraft Bedrock relay.
 *
 * Listens on the LAN discovery port [LAN_PORT] on all IPv4 interfaces, answers
 * discovery pings with the upstream server's status and forwards RakNet
 * traffic to the upstream server through one UDP socket per console.
 */
class Relay(
    private val host: String,
    private val port: Int,
    private val name: String?,
    private val fallbackAllowed: () -> Boolean = { true },
    private val netherNetStatus: () -> JSONObject? = { null },
    transferListener: ((Int, Int, String?) -> Unit)? = null,
    private val onChange: (server: String?, sessions: Int, pings: Int) -> Unit
) {
    // Masked to be non-negative; a pong from the server replaces it with the server's own GUID.
    private var serverGuid = Random.nextLong() and Long.MAX_VALUE
    // Assigned only in run, so openSession and the status probe work only after run has started.
    private lateinit var target: InetSocketAddress
    private val clientGuid = Random.nextLong()

    private val selector = Selector.open()
    // IPv4-only, matching the IPv4 wildcard bind in run.
    private val lan: DatagramChannel =
        DatagramChannel.open(StandardProtocolFamily.INET)
    private val statusChannel: DatagramChannel = DatagramChannel.open()
    // Keyed by the console's source address. Only the run thread reads or writes it.
    private val sessions = HashMap<SocketAddress, Session>()

    /** The rewritten upstream status, or null when it has not answered recently. */
    @Volatile
    private var status: String? = null
    // Monotonic milliseconds of the last valid pong; expireStale compares it against
    // STATUS_STALE_MS.
    private var statusTime = 0L
    private var serverInfo: String? = null
    // Counts every LAN ping received, whether or not it was answered.
    private var pings = 0

    // One receive buffer shared by all handlers. Each handler clears and fills it, so a packet's
    // bytes are valid only until the next handler runs.
    private val buffer = ByteBuffer.allocate(65535)
    @Volatile
    private var running = true

    /** Handles LAN traffic instead of per-console sessions when a transfer listener is given. */
    private val transfer =
        transferListener?.let { TransferJoin(host, port, { serverGuid }, ::sendLan, it) }

    /** Whether the upstream has answered a status probe recently. */
    val serverUp: Boolean get() = status != null

    /** Runs the relay on the calling thread until [stop] is called. */
    fun run() {
        // Any exception from resolving the host or binding the port leaves run after the finally
        // block has closed every channel.
        try {
            target = InetSocketAddress(InetAddress.getByName(host), port)
            lan.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), LAN_PORT))
            lan.configureBlocking(false)
            lan.register(selector, SelectionKey.OP_READ, "lan")

            // Probe the upstream for its MOTD; replies come back on this socket.
            statusChannel.connect(target)
            statusChannel.configureBlocking(false)
            statusChannel.register(selector, SelectionKey.OP_READ, "status")

            // Starting at zero makes the first loop probe the server at once instead of after a 5
            // s wait.
            var nextRefresh = 0L
            while (running) {
                val now = now()
                if (now >= nextRefresh) {
                    requestStatus()
                    expireStale(now)
                    nextRefresh = now + STATUS_REFRESH_MS
                }

                // The 20 ms timeout lets transfer.tick run often while it is active. Otherwise the
                // loop wakes at least once a second to check nextRefresh.
                selector.select(if (transfer?.active == true) 20 else 1000)
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Selected keys stay in the set until removed; without this a handled key
                    // would be dispatched again on the next pass.
                    keys.remove()
                    if (!key.isValid) continue
                    when (val att = key.attachment()) {
                        "lan" -> onLanPacket()
                        "status" -> onStatusPacket()
                        is Session -> onUpstreamPacket(att)
                    }
                }
                // Runs after each select round, including rounds that timed out with no traffic.
                transfer?.tick(now())
            }
        } finally {
            // Closing each channel also cancels its selector key.
            sessions.values.forEach { it.channel.close() }
            lan.close()
            statusChannel.close()
            selector.close()
        }
    }

    /** Stops the relay and wakes its selector so [run] returns. */
    fun stop() {
        // Volatile, so the run thread sees the change once wakeup makes select return.
        running = false
        selector.wakeup()
    }

    /** Polls the upstream for its MOTD. */
    private fun requestStatus() {
        // 33 bytes = 1 packet id + 8 timestamp + 16 magic + 8 client GUID.
        val ping = ByteBuffer.allocate(33)
            .put(UNCONNECTED_PING.toByte())
            .putLong(now())
            .put(RAKNET_MAGIC)
            .putLong(clientGuid)
        ping.flip()
        try {
            // statusChannel is connected, so write needs no address. A send error such as an
            // unreachable port is ignored here.
            statusChannel.write(ping)
        } catch (_: IOException) {
            // Upstream unreachable; the status expires on its own.
        }
    }

    private fun onStatusPacket() {
        val data = receive(statusChannel) ?: return
        val (guid, motd) = parsePong(data) ?: return
        // Stored before building the status so that the pong and fallback listings carry the
        // server's GUID.
        serverGuid = guid
        status = rewriteStatus(motd, name)
        statusTime = now()
        val info = describe(motd)
        // onChange fires only when the visible description changes, not on every five-second pong.
        if (info != serverInfo) {
            serverInfo = info
            notifyChange()
        }
    }

    private fun fallbackStatus(): String {
        // Semicolons are removed because they separate the status fields.
        val label = (name?.takeIf { it.isNotBlank() } ?: host).replace(";", "")
        return rewriteStatus(
            listOf(
                "MCPE",
                label,
                FALLBACK_PROTOCOL,
                FALLBACK_VERSION,
                "0",
                "10",
                serverGuid.toString(),
                label,
            ).joinToString(";"),
            null,
        )
    }

    private fun netherNetListing(): String? {
        // optInt gives 0 and optString gives "" for missing keys, so a sparse object still yields
        // all eight fields.
        val status = netherNetStatus() ?: return null
        fun field(key: String) = status.optString(key).replace(";", "")
        return rewriteStatus(
            listOf(
                "MCPE",
                field("name"),
                status.optInt("protocol").toString(),
                field("version"),
                status.optInt("players").toString(),
                status.optInt("maxPlayers").toString(),
                serverGuid.toString(),
                field("level"),
            ).joinToString(";"),
            name,
        )
    }

    /** Sends a raw datagram to a LAN address. */
    private fun sendLan(data: ByteArray, to: SocketAddress) {
        try {
            lan.send(ByteBuffer.wrap(data), to)
        } catch (_: IOException) {
        }
    }

    /** Answers a LAN ping with the upstream status or a fallback listing. */
    private fun answerPing(console: SocketAddress) {
        // Needs the id byte plus the 8-byte client time, which is read absolutely from offset 1.
        if (buffer.remaining() < 9) return
        val clientTime = buffer.getLong(1)
        // Priority is cached server status, then the NetherNet listing (only with transfer), then
        // the fallback if allowed. If none apply, the ping gets no answer.
        val status = status
            ?: netherNetListing().takeIf { transfer != null }
            ?: fallbackStatus().takeIf { fallbackAllowed() }
            ?: return
        val motd = status.toByteArray()
        // 35 header bytes (1 id, 8 time, 8 GUID, 16 magic, 2 length) plus the encoded MOTD. A
        // 100-byte MOTD gives a 135-byte pong. The length is in bytes, not characters.
        val pong = ByteBuffer.allocate(1 + 8 + 8 + 16 + 2 + motd.size)
            .put(UNCONNECTED_PONG.toByte())
            .putLong(clientTime)
            .putLong(serverGuid)
            .put(RAKNET_MAGIC)
            .putShort(motd.size.toShort())
            .put(motd)
        pong.flip()
        try {
            lan.send(pong, console)
        } catch (_: IOException) {
        }
    }

    private fun onLanPacket() {
        buffer.clear()
        val console = try {
            lan.receive(buffer)
        } catch (_: IOException) {
            null
        } ?: return
        buffer.flip()
        // Empty datagrams are dropped before the id byte is read.
        if (!buffer.hasRemaining()) return
        when (buffer.get(0).toInt() and 0xff) {
            UNCONNECTED_PING, UNCONNECTED_PING_OPEN -> {
                pings++
                answerPing(console)
                // Reports after every ping so the UI's ping count stays current.
                notifyChange()
            }
            else -> {
                // In transfer mode all non-ping traffic goes there, so the session map stays
                // empty.
                transfer?.let {
                    val data = ByteArray(buffer.remaining())
                    buffer.get(data)
                    it.onPacket(data, console)
                    return
                }
                val session = sessions[console] ?: run {
                    // Only RakNet connection requests justify creating state.
                    val id = buffer.get(0).toInt() and 0xff
                    // Packets from unknown consoles that are not this request are dropped.
                    if (id != OPEN_CONNECTION_REQUEST_1) return@run null
                    openSession(console)
                } ?: return
                session.lastSeen = now()
                try {
                    // Forwards the whole datagram, id byte included, because reading the id with
                    // get(0) did not move the position.
                    session.channel.write(buffer)
                } catch (_: IOException) {
                }
            }
        }
    }

    /** Upstream traffic destined for a console. */
    private fun onUpstreamPacket(session: Session) {
        buffer.clear()
        val read = try {
            // The socket is connected, so read returns only datagrams from the server.
            session.channel.read(buffer)
        } catch (_: IOException) {
            return
        }
        if (read <= 0) return
        buffer.flip()
        // Server traffic also keeps the session alive, not just console traffic.
        session.lastSeen = now()
        try {
            lan.send(buffer, session.console)
        } catch (_: IOException) {
        }
    }

    /** Opens a connected UDP socket towards the upstream for one console. */
    private fun openSession(console: SocketAddress): Session {
        val channel = DatagramChannel.open()
        channel.connect(target)
        channel.configureBlocking(false)
        val session = Session(console, channel, now())
        // The session is attached to its key so run dispatches its reads to onUpstreamPacket.
        channel.register(selector, SelectionKey.OP_READ, session)
        sessions[console] = session
        notifyChange()
        return session
    }

    private fun expireStale(now: Long) {
        // With no pong for 20 s, serverUp turns false and answerPing falls back to the other
        // listings.
        if (status != null && now - statusTime > STATUS_STALE_MS) {
            status = null
            serverInfo = null
            notifyChange()
        }
        // Collected first so that removing entries does not modify the map while it is being
        // iterated.
        val stale = sessions.values.filter { now - it.lastSeen > SESSION_TIMEOUT_MS }
        for (session in stale) {
            sessions.remove(session.console)
            session.channel.close()
        }
        if (stale.isNotEmpty()) notifyChange()
    }

    private fun receive(channel: DatagramChannel): ByteArray? {
        buffer.clear()
        val read = try {
            channel.read(buffer)
        } catch (_: IOException) {
            return null
        }
        if (read <= 0) return null
        buffer.flip()
        // Copied out because the shared buffer is reused by the next handler.
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun notifyChange() = onChange(serverInfo, sessions.size, pings)

    // lastSeen is in now() milliseconds and is updated by traffic in either direction.
    private class Session(
        val console: SocketAddress,
        val channel: DatagramChannel,
        var lastSeen: Long
    )

    companion object {
        /** Bedrock's fixed LAN discovery port. */
        const val LAN_PORT = 19132

        private const val UNCONNECTED_PING = 0x01
        private const val UNCONNECTED_PING_OPEN = 0x02
        private const val UNCONNECTED_PONG = 0x1c
        private const val OPEN_CONNECTION_REQUEST_1 = 0x05
        private const val STATUS_REFRESH_MS = 5000L
        private const val STATUS_STALE_MS = 20000L
        private const val FALLBACK_PROTOCOL = "121"
        private const val FALLBACK_VERSION = "1.0"
        private const val SESSION_TIMEOUT_MS = 30000L

        /** RakNet's offline-message magic, shared by ping, pong and request. */
        private val RAKNET_MAGIC = byteArrayOf(
            0x00, -0x01, -0x01, 0x00, -0x02, -0x02, -0x02, -0x02,
            -0x03, -0x03, -0x03, -0x03, 0x12, 0x34, 0x56, 0x78
        )

        // Derived from nanoTime, so only differences between values are meaningful.
        private fun now() = System.nanoTime() / 1_000_000L

        /**
         * Extracts the (GUID, MOTD) pair from an unconnected-pong datagram, or
         * null when the datagram is not a well-formed pong.
         */
        private fun parsePong(data: ByteArray): Pair<Long, String>? {
            // Layout: id at 0, time 1–8, GUID 9–16, magic 17–32, length 33–34, MOTD from 35.
            if (data.size < 35 || data[0] != UNCONNECTED_PONG.toByte()) return null
            val magic = data.copyOfRange(17, 33)
            if (!magic.contentEquals(RAKNET_MAGIC)) return null
            val buf = ByteBuffer.wrap(data)
            // The declared length is clamped to the bytes present. A length of 200 with only 50
            // bytes after the header yields 50.
            val length = minOf(buf.getShort(33).toInt() and 0xffff, data.size - 35)
            val motd = String(data, 35, length)
            return buf.getLong(9) to motd
        }

        /**
         * The semicolon-terminated status string Bedrock consoles list as a
         * server. Missing or empty fields take their defaults; the port fields
         * are rewritten to [LAN_PORT] and the port after it.
         */
        private fun rewriteStatus(status: String, name: String?): String {
            // Removing all trailing semicolons also drops trailing empty fields, but the defaults
            // put them back.
            val fields = status.trimEnd(';').split(';').toMutableList()
            // Pads to twelve fields, so indexes 10 and 11 always exist. For example, "MCPE;Srv;"
            // becomes "MCPE;Srv;;;0;0;;;Survival;1;19132;19133;".
            STATUS_DEFAULTS.forEachIndexed { index, default ->
                when {
                    index >= fields.size -> fields.add(default)
                    fields[index].isEmpty() -> fields[index] = default
                }
            }
            // A configured name overrides the server's own name, without its semicolons.
            if (!name.isNullOrBlank()) fields[1] = name.replace(";", "")
            fields[10] = LAN_PORT.toString()
            fields[11] = (LAN_PORT + 1).toString()
            return fields.joinToString(";", postfix = ";")
        }

        /** Defaults for missing or empty status fields. */
        private val STATUS_DEFAULTS =
            listOf("MCPE", "", "", "", "0", "0", "", "", "Survival", "1", "", "")

        /** A one-line description of a status string for the UI. */
        private fun describe(status: String): String {
            // The six padding entries keep f[1] to f[5] in range for short strings.
            val f = status.split(';') + List(6) { "" }
            // Removes every "§" together with the character after it. For
            // "MCPE;§aHello;100;1.2;3;10" this gives "Hello · version 1.2 · 3/10 players".
            val motd = f[1].replace(Regex("§."), "").trim()
            return "$motd · version ${f[3]} · ${f[4]}/${f[5]} players"
        }
    }
}
