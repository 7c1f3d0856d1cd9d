/*
 * Answers LAN discovery broadcasts for the server and relays WebRTC signalling between consoles
 * and the server. The loop in run() receives datagrams, drops any that fail decryption or the MAC
 * check, answers discovery requests with encoded server data, and collects each console's offer
 * and candidates in a Join record. flushJoins() hands a finished Join to a background thread,
 * which calls the server and sends the answer or an error back to the console. The joins map is
 * touched only by the loop thread. The counters and activity text are also written from the
 * forwarding threads, which is why they are atomic or volatile. run() blocks until stop() is
 * called from another thread.
 */
package com.evvoza.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject

/**
 * Lets Minecraft: Bedrock Edition consoles find the server in LAN Games and join it.
 *
 * Listens for NetherNet discovery requests on port 7551 and answers them with the
 * server's data. When a console joins, its WebRTC offer and ICE candidates are passed
 * to the server, and the server's answer and candidates are signalled back. The
 * console then connects to the server directly.
 */
class NetherNetRelay(
    private val server: NetherNetServer,
    /** Shown in the server list. Null for the server's own name. */
    private val name: String?,
    private val advertiseAllowed: () -> Boolean = { true },
    private val onChange: (requests: Int, accepted: Int, activity: String?) -> Unit,
) {

    // Used only for a timed wait on the single channel, so the loop wakes when a datagram arrives
    // or after 100 ms.
    private val selector = Selector.open()
    private val lan = DatagramChannel.open(StandardProtocolFamily.INET)

    // Reused for every receive and large enough for any UDP datagram, so receive never truncates a
    // packet.
    private val buffer = ByteBuffer.allocate(65535)
    // Chosen at random for each relay. Packets sent with this id are skipped when they echo back,
    // and signalling messages are taken only when their recipient equals it.
    private val networkId = Random.nextLong()

    /** One connection attempt from one console, keyed by console and connection id. */
    private val joins = HashMap<Pair<Long, String>, Join>()

    private val requests = AtomicInteger()
    private val accepted = AtomicInteger()

    // Also written by forwarding threads, so it is volatile for notifyChange readers.
    @Volatile private var activity: String? = null
    // Volatile so that a stop() call from another thread ends the loop.
    @Volatile private var running = true

    fun run() {
        try {
            // Binds every IPv4 interface on the fixed port, so broadcasts from any local network
            // reach it.
            lan.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), LAN_PORT))
            lan.configureBlocking(false)
            lan.register(selector, SelectionKey.OP_READ)
            while (running) {
                // Wake often, not only when a packet arrives, so that joins whose
                // candidates have gone quiet are forwarded promptly.
                selector.select(100)
                // Readiness isn't inspected: onLanPackets drains the channel on every pass anyway.
                selector.selectedKeys().clear()
                onLanPackets()
                flushJoins()
            }
        } finally {
            // Runs even when bind fails, so neither the channel nor the selector is left open.
            lan.close()
            selector.close()
        }
    }

    fun stop() {
        running = false
        // Interrupts the 100 ms wait so the loop sees running=false at once.
        selector.wakeup()
    }

    private fun onLanPackets() {
        // In non-blocking mode receive returns null once no datagram is waiting, which ends the
        // drain. A receive error also ends it until the next pass.
        while (true) {
            buffer.clear()
            val console = try {
                lan.receive(buffer)
            } catch (e: IOException) {
                null
            } ?: break
            buffer.flip()
            val data = ByteArray(buffer.remaining())
            buffer.get(data)

            // Packets that fail decryption, the MAC check or the length check are dropped
            // silently.
            val packet = parsePacket(data) ?: continue
            if (packet.sender == networkId) continue

            when (packet.id) {
                DISCOVERY_REQUEST -> answerRequest(console)
                DISCOVERY_MESSAGE -> parseMessage(packet.body)?.let { (recipient, text) ->
                    if (recipient == networkId) onSignal(packet.sender, console, text)
                }
            }
        }
    }

    private fun answerRequest(console: SocketAddress) {
        // Counted even when no reply is sent, so the count shows how many requests were heard.
        requests.incrementAndGet()
        val status = server.status
        // Stays silent unless a status is available, the server is up and advertising is allowed.
        // The change is still reported.
        if (status != null && server.serverUp && advertiseAllowed()) {
            send(buildResponse(networkId, buildServerData(status, name)), console)
        }
        notifyChange()
    }

    // ---- the signalling channel ---------------------------------------------------------

    private fun onSignal(consoleId: Long, console: SocketAddress, raw: String) {
        if (raw.isEmpty() || raw == "Ping") return
        // The limit of 3 keeps spaces inside the data. For example, "CANDIDATEADD 12 candidate:1 1
        // udp" gives ["CANDIDATEADD", "12", "candidate:1 1 udp"].
        val parts = raw.split(" ", limit = 3)
        // Only the leading digits count, so "12x" gives "12". A second word with no leading digits
        // gives null, and the signal is dropped.
        val connId = parts.getOrNull(1)?.let { CONN_ID.find(it)?.value }
        if (parts.size != 3 || connId == null) return

        val key = consoleId to connId
        when (parts[0]) {
            "CONNECTREQUEST" -> {
                // A repeated CONNECTREQUEST with the same key replaces the earlier Join and
                // discards its candidates.
                joins[key] = Join(consoleId, connId, console, parts[2], now())
                setActivity("A console at ${console.addressOf()} is joining…")
            }
            "CANDIDATEADD" -> joins[key]?.takeIf { !it.sent }?.apply {
                candidates.add(parts[2])
                lastCandidate = now()
            }
            "CONNECTERROR" -> {
                // Removing the join does not stop a forwarding thread that has already started.
                joins.remove(key)
                setActivity("The console gave up joining (error ${parts[2].trim()}).")
                EventLog.add("LAN join $connId: console sent CONNECTERROR ${parts[2].trim()}")
            }
            else -> EventLog.add("LAN join $connId: console sent ${parts[0]}")
        }
    }

    /**
     * The console sends its candidates one at a time after the offer. A join is
     * forwarded once its candidates have gone quiet, or once it has waited long
     * enough, so the server gets them together with the offer.
     */
    private fun flushJoins() {
        // Example: offer at t=0 and candidates at 50 and 120 ms; the join is forwarded on the
        // first pass at or after 420 ms. With no candidates it waits until 2000 ms.
        val t = now()
        val it = joins.values.iterator()
        while (it.hasNext()) {
            val join = it.next()
            if (join.sent) {
                // Forwarded joins stay in the map until 60 s after the offer. Until then, late
                // candidates for them are ignored.
                if (t - join.started > SESSION_TIMEOUT_MS) it.remove()
                continue
            }
            val quiet = join.candidates.isNotEmpty() && t - join.lastCandidate >= CANDIDATE_QUIET_MS
            val gaveUp = t - join.started >= CANDIDATE_MAX_WAIT_MS
            if (!quiet && !gaveUp) continue

            // Set before the thread starts, so a later pass cannot forward the same join twice.
            join.sent = true
            // The thread is given its own copy of the candidate list.
            val candidates = join.candidates.toList()
            // The server call may block, so it runs off the loop thread. Each join gets its own
            // thread.
            thread(isDaemon = true, name = "nethernet-join") { forwardOffer(join, candidates) }
        }
    }

    private fun forwardOffer(join: Join, candidates: List<String>) {
        setActivity("Passing the console's join to the server…")
        EventLog.add("LAN join ${join.connId} from ${join.console.addressOf()}: ${NetherNetServer.describeOffer(join.offer, candidates)}")
        // The console id is passed as an unsigned decimal, so -1 becomes "18446744073709551615".
        when (val result = server.join(join.consoleId.toULong().toString(), join.offer, candidates)) {
            is NetherNetServer.JoinResult.Answer -> {
                // The answer SDP is split into its body and its candidates. They go back as
                // CONNECTRESPONSE, then one CANDIDATEADD each, the same order the console used.
                val split = NetherNetServer.splitCandidates(result.sdp)
                EventLog.add("LAN join ${join.connId}: server answered with ${NetherNetServer.describeOffer(split.first, split.second).substringAfter("; ")}")
                signal(join, "CONNECTRESPONSE", split.first)
                for (c in split.second) signal(join, "CANDIDATEADD", c)
                accepted.incrementAndGet()
                setActivity("The server accepted the join; the console now connects to it directly.")
            }
            is NetherNetServer.JoinResult.Refused -> {
                EventLog.add("LAN join ${join.connId}: server refused (${result.errorCode ?: "HTTP ${result.httpCode}"})")
                // A refusal without an error code falls back to SIGNALING_ERROR.
                signal(join, "CONNECTERROR", result.errorCode ?: SIGNALING_ERROR)
                setActivity("The server turned the join down (${result.errorCode?.let { "error $it" } ?: "HTTP ${result.httpCode}"}).")
            }
            is NetherNetServer.JoinResult.Unreachable -> {
                signal(join, "CONNECTERROR", SIGNALING_ERROR)
                setActivity("Couldn't reach the server to join: ${result.message}")
            }
        }
    }

    private fun signal(join: Join, kind: String, data: String) {
        // Uses the same "KIND connId data" form that onSignal parses.
        send(buildMessage(networkId, join.consoleId, "$kind ${join.connId} $data"), join.console)
    }

    /** A connection attempt, kept from the console's offer until it is answered. */
    private class Join(
        val consoleId: Long,
        val connId: String,
        val console: SocketAddress,
        val offer: String,
        val started: Long,
    ) {
        /**
         * Filled and timed by the loop thread only. Once sent is true the list no longer changes.
         */
        val candidates = ArrayList<String>()
        var lastCandidate = started
        var sent = false
    }

    // The body is the plaintext after the 20-byte header.
    private class Packet(val id: Int, val sender: Long, val body: ByteArray)

    private fun send(packet: ByteArray, to: SocketAddress) {
        try {
            // Datagram send failures are swallowed, so a failed reply leaves the console waiting
            // for its own timeout.
            lan.send(ByteBuffer.wrap(packet), to)
        } catch (e: IOException) {
            // Send errors are ignored.
        }
    }

    private fun setActivity(text: String) {
        activity = text
        notifyChange()
    }

    // Called from the loop and from forwarding threads. Each value is read separately, so the
    // three may come from slightly different moments.
    private fun notifyChange() = onChange(requests.get(), accepted.get(), activity)

    companion object {
        /** The UDP port the relay listens on for consoles. */
        const val LAN_PORT = 7551

        /** Version of the server data sent in discovery responses. */
        private const val SERVER_DATA_VERSION = 7

        // NetherNet discovery packet ids.
        private const val DISCOVERY_REQUEST = 0
        private const val DISCOVERY_RESPONSE = 1
        private const val DISCOVERY_MESSAGE = 2

        // Upper bound on the length declared in a signalling message.
        private const val MAX_DECLARED_MESSAGE = 1140

        // Added to the declared length of a signalling message.
        private const val MESSAGE_HEADER_LEN = 32

        // How long a join waits for the console's candidates to go quiet, and how
        // long it waits at most before it is forwarded anyway.
        private const val CANDIDATE_QUIET_MS = 300L
        private const val CANDIDATE_MAX_WAIT_MS = 2_000L

        // Forwarded joins are dropped after this long.
        private const val SESSION_TIMEOUT_MS = 60_000L

        // Error code signalled to the console when the server can't take the join.
        private const val SIGNALING_ERROR = "18"

        /** The connection id is the leading digits of a signal's second word. */
        private val CONN_ID = Regex("""^\d+""")

        /** AES and HMAC key: the SHA-256 of a fixed little-endian 64-bit value. */
        private val KEY: ByteArray = MessageDigest.getInstance("SHA-256")
            .digest(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0xDEADBEEFL).array())

        // A monotonic millisecond clock, so wall-clock changes can't disturb the join timers.
        private fun now() = System.nanoTime() / 1_000_000L

        private fun SocketAddress.addressOf(): String =
            (this as? InetSocketAddress)?.address?.hostAddress ?: toString()

        // ---- packets -------------------------------------------------------------------

        private fun aes(mode: Int): Cipher =
            Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
                // A new Cipher is built on every call, because Cipher objects are not thread-safe
                // and forwarding threads build packets at the same time.
                init(mode, SecretKeySpec(KEY, "AES"))
            }

        private fun hmac(data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(KEY, "HmacSHA256"))
            }.doFinal(data)

        /** MAC of the plaintext, then AES(length, id, sender, padding, body). */
        private fun buildPacket(id: Int, sender: Long, body: ByteArray = ByteArray(0), declaredLength: Int? = null): ByteArray {
            // The header is 2 bytes length, 2 id, 8 sender and 8 zero bytes. The length defaults
            // to the plaintext size: a 10-byte body gives 30.
            val plaintext = ByteBuffer.allocate(20 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((declaredLength ?: 20 + body.size).toShort())
                .putShort(id.toShort())
                .putLong(sender)
                .put(ByteArray(8))
                .put(body)
                .array()
            // The output is a 32-byte HMAC of the plaintext followed by the ciphertext. A 30-byte
            // plaintext pads to 32, giving a 64-byte packet.
            return hmac(plaintext) + aes(Cipher.ENCRYPT_MODE).doFinal(plaintext)
        }

        /** Null unless the packet decrypts, its MAC matches and its length checks out. */
        private fun parsePacket(data: ByteArray): Packet? {
            // A packet needs the 32-byte MAC plus whole 16-byte blocks, at least one. So 64 bytes
            // passes and 60 is rejected.
            if (data.size < 32 + 16 || (data.size - 32) % 16 != 0) return null
            val plaintext = try {
                aes(Cipher.DECRYPT_MODE).doFinal(data, 32, data.size - 32)
            } catch (e: GeneralSecurityException) {
                return null
            }
            // The comparison takes constant time and covers the decrypted plaintext.
            if (!MessageDigest.isEqual(data.copyOfRange(0, 32), hmac(plaintext))) return null

            if (plaintext.size < 20) return null
            val buf = ByteBuffer.wrap(plaintext).order(ByteOrder.LITTLE_ENDIAN)
            // Read unsigned, so 0xFFFF means 65535 rather than -1. A declared length below the
            // actual size is accepted.
            val declared = buf.getShort(0).toInt() and 0xFFFF
            if (plaintext.size < declared) return null
            return Packet(
                id = buf.getShort(2).toInt() and 0xFFFF,
                sender = buf.getLong(4),
                body = plaintext.copyOfRange(20, plaintext.size),
            )
        }

        /** 4-byte little-endian length of the hex string, then the hex string. */
        private fun buildResponse(sender: Long, serverData: ByteArray): ByteArray {
            // Two lowercase hex characters per byte, so 40 bytes of server data give 80 characters
            // and a length field of 80.
            val hex = serverData.joinToString("") { "%02x".format(it) }.toByteArray()
            val body = ByteBuffer.allocate(4 + hex.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(hex.size).put(hex).array()
            return buildPacket(DISCOVERY_RESPONSE, sender, body)
        }

        /** Signalling message: recipient, declared length, then the text. */
        private fun buildMessage(sender: Long, recipient: Long, text: String): ByteArray {
            val payload = text.toByteArray()
            // Only the declared value is capped. The whole payload is still sent.
            val declared = minOf(payload.size, MAX_DECLARED_MESSAGE)
            val body = ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(recipient).putInt(declared).put(payload).array()
            // For a 50-byte text the header declares 32+50=82, which equals the plaintext size of
            // 20+12+50.
            return buildPacket(DISCOVERY_MESSAGE, sender, body, declaredLength = MESSAGE_HEADER_LEN + declared)
        }

        /** Recipient and text of a signalling message body. */
        private fun parseMessage(body: ByteArray): Pair<Long, String>? {
            if (body.size < 12) return null
            val recipient = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
            // The text is decoded with the platform default charset, while buildMessage encodes
            // with it too.
            return recipient to String(body, 12, body.size - 12)
        }

        // ---- server data ----------------------------------------------------------------

        /** The server data advertised in a discovery response. */
        private fun buildServerData(status: JSONObject, name: String?): ByteArray {
            val out = ByteArrayOutputStream()
            // The version is a single raw byte, not a varint.
            out.write(SERVER_DATA_VERSION)

            writeString(out, status.optString("name"))
            writeVarInt(out, status.optInt("protocol"))
            writeString(out, status.optString("version"))
            // A blank or null name falls back to the status name, which is also written first.
            writeString(out, if (!name.isNullOrBlank()) name else status.optString("name"))
            writeVarInt(out, status.optInt("players"))
            writeVarInt(out, status.optInt("maxPlayers"))
            writeVarInt(out, status.optInt("gameType"))

            // Fixed fields written as constants, the same for every response.
            out.write(0)
            out.write(0)
            out.write(1)
            out.write(1)
            writeString(out, "")
            writeVarInt(out, CONNECTION_TYPE_LAN)
            return out.toByteArray()
        }

        /** Connection type advertised in the server data. */
        private const val CONNECTION_TYPE_LAN = 4

        private fun writeVarUInt(out: ByteArrayOutputStream, value: Long) {
            var v = value
            // Seven bits per byte, low bits first, with the high bit marking that more bytes
            // follow. For example, 300 gives 0xAC 0x02.
            while (v >= 0x80) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        private fun writeVarInt(out: ByteArrayOutputStream, v: Int) {
            // ZigZag mapping: 0→0, -1→1, 1→2, -2→3. The mask keeps it to 32 unsigned bits, so
            // negative numbers stay short.
            writeVarUInt(out, ((v shl 1) xor (v shr 31)).toLong() and 0xFFFF_FFFFL)
        }

        private fun writeString(out: ByteArrayOutputStream, s: String) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            // The prefix is the UTF-8 byte count, not the character count.
            writeVarUInt(out, bytes.size.toLong())
            out.write(bytes)
        }
    }
}
