package com.evvoza.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvoza.app.Console.Companion.gameServer
import com.evvoza.app.Console.Companion.netherNetMessage
import com.evvoza.app.Console.Companion.netherNetPacket
import com.evvoza.app.Console.Companion.openNetherNet
import com.evvoza.app.Console.Companion.waitFor
import com.evvoza.stubs.GameServer
import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val servers = ArrayList<GameServer>()
    /**
     * Set by connect and cleared by disconnect; null means no service is being run.
     */
    private var service: ServiceController<RelayService>? = null
    /**
     * A getter, so each read, including those inside waitFor, sees the latest RelayStatus value
     * rather than a snapshot.
     */
    private val state get() = RelayStatus.state.value

    /** Connects as the screen does, and runs the service the way Android would. */
    private fun connect(server: Server, transfer: Boolean = false) {
        // Stored before the start, so the setting is already in place when the service runs.
        AppSettings(app).transfer = transfer
        RelayService.start(app, server)
        // Robolectric only records the start intent; this builds the service from that intent and
        // calls create, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(RelayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun connectStandIn(transfer: Boolean = false, refuse: String? = null): GameServer {
        val standIn = gameServer(refuse = refuse).also { servers += it }
        connect(Server("", "127.0.0.1", standIn.udpPort), transfer)
        // Both relays must have reached the server before a test sends anything.
        waitFor("the server line") { state.raknetInfo != null && state.netherNetInfo != null }
        return standIn
    }

    private fun disconnect() {
        RelayService.stop(app)
        // Destroys only when a stop was actually recorded, and the null reset below makes a second
        // call, as from tearDown after a test's own disconnect, do nothing more.
        if (shadowOf(app).nextStoppedService != null) service?.destroy()
        service = null
    }

    @After
    fun tearDown() {
        disconnect()
        servers.forEach { it.stop() }
    }

    @Test
    fun connectAnswersPingsAndRelaysConsoleTraffic() {
        connectStandIn()
        Console().use { console ->
            val pong = console.ping()!!
            assertTrue(pong, pong.startsWith("MCPE;StandInWorld;766;1.21.50;3;10;"))
            // The server's own ports are rewritten to the LAN ones.
            assertTrue(pong, pong.endsWith(";19132;19133;"))
            waitFor("the ping count") { state.raknetPings == 1 }
            assertEquals("StandInWorld · version 1.21.50 · 3/10 players", state.serverInfo)
            // Running in the foreground means a notification was posted.
            assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)

            // A 0x05 request padded with 40 zero bytes.
            val request = Out().u8(0x05).bytes(Console.MAGIC).u8(11).bytes(ByteArray(40)).toByteArray()
            console.send(request, Relay.LAN_PORT)
            // Without transfer mode the request comes back byte for byte, and the sender is then
            // counted as a console.
            assertArrayEquals(request, console.receive())
            waitFor("one console") { state.consoles == 1 }
        }
    }

    @Test
    fun aNamedServerIsListedUnderItsName() {
        val standIn = gameServer().also { servers += it }
        connect(Server("Our Realm", "127.0.0.1", standIn.udpPort))
        waitFor("the server line") { state.raknetInfo != null }
        Console().use { assertTrue(it.ping()!!.startsWith("MCPE;Our Realm;766;")) }
    }

    @Test
    fun transferModeSendsTheConsoleOnToTheServer() {
        val standIn = connectStandIn(transfer = true)
        Console().use { console ->
            console.send(Out().u8(0x05).bytes(Console.MAGIC).u8(11).bytes(ByteArray(1000)).toByteArray(), Relay.LAN_PORT)
            val reply1 = console.receive()!!
            assertEquals(0x06, reply1[0].toInt())
            // The MTU that the padded request probes: its size plus the IP and UDP headers.
            assertEquals(1046, u16be(reply1, 26))
            // The 0x07 request names the relay's LAN address, an MTU of 1400 and the number 7,
            // which the 0x09 message below repeats; 0x08 answers it.
            console.send(
                Out().u8(0x07).bytes(Console.MAGIC).addr(InetSocketAddress("127.0.0.1", Relay.LAN_PORT)).u16be(1400).i64(7).toByteArray(),
                Relay.LAN_PORT,
            )
            assertEquals(0x08, console.receive()!![0].toInt())

            val messages = ArrayList<ByteArray>()
            // A client-side RakSession on the console socket: its datagrams go to the relay's
            // RakNet port, and each complete message it receives lands in messages.
            val rak = RakSession(InetSocketAddress("127.0.0.1", Relay.LAN_PORT), 1400, { data, _ -> console.send(data, Relay.LAN_PORT) }) { messages += it }
            // Sends one message, then reads datagrams until a received message matches until; any
            // other messages received meanwhile are dropped by the clear, and a read that gives
            // null fails the test.
            fun exchange(body: ByteArray, until: (ByteArray) -> Boolean): ByteArray {
                rak.send(body)
                rak.flush(System.nanoTime() / 1_000_000)
                while (true) {
                    messages.firstOrNull(until)?.let { messages.clear(); return it }
                    rak.onDatagram(console.receive() ?: throw AssertionError("no answer"))
                    rak.flush(System.nanoTime() / 1_000_000)
                }
            }
            val accepted = exchange(Out().u8(0x09).i64(7).i64(1234).u8(0).toByteArray()) { it[0].toInt() == 0x10 }
            // The 1234 sent as the request's second number comes back in the 8 bytes that start 16
            // bytes before the end.
            assertEquals(1234L, i64be(accepted, accepted.size - 16))

            // Network settings come back uncompressed; from then on both sides compress.
            val settings = exchange(batch(193, Out().i32be(766).toByteArray(), false)) { u8(it, 0) == 0xFE }
            // Offset 2 skips the 0xFE marker and a one-byte length, so this reads the id of the
            // reply's first packet.
            assertEquals(143, varuint(settings, 2).first)

            // Sent compressed now that the settings exchange is done; the loop waits for a batch
            // holding packet 85.
            val transfer = exchange(batch(1, login("Steve"), true)) { unbatch(it).any { p -> p.first == 85 } }
            val payload = unbatch(transfer).first { it.first == 85 }.second
            assertEquals("127.0.0.1", readString(payload, 0))
            // The port follows the nine-character host at offset 10 and is read low byte first.
            assertEquals(standIn.udpPort, u8(payload, 10) or (u8(payload, 11) shl 8))
        }
        waitFor("the join") { state.joins == 1 }
        // The name comes from the login chain and the version from its client data.
        assertEquals("Steve (Xbox, 1.21.50): signed in, sent to 127.0.0.1:${standIn.udpPort}", state.activity)
    }

    @Test
    fun netherNetDiscoveryAndJoinsReachTheServer() {
        val standIn = connectStandIn()
        Console().use { console ->
            // A packet that fails the MAC check gets no answer.
            val forged = netherNetPacket(0, 5).also { it[0] = (it[0] + 1).toByte() }
            console.send(forged, NetherNetRelay.LAN_PORT)
            // A short timeout makes the expected silence quick; receive gives null on timeout, and
            // the longer timeout is put back for the rest.
            console.socket.soTimeout = 500
            assertNull(console.receive())
            console.socket.soTimeout = 5000

            console.send(netherNetPacket(0, 5), NetherNetRelay.LAN_PORT)
            // openNetherNet splits the reply into its id, the relay's id used to address later
            // messages, and the body.
            val (id, relayId, body) = openNetherNet(console.receive()!!)
            assertEquals(1, id)
            // After 4 leading bytes the body is hex text; each pair of digits becomes one byte, so
            // "41" gives 0x41.
            val hex = String(body, 4, body.size - 4)
            val data = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            assertTrue(String(data).contains("StandInWorld"))
            waitFor("the request count") { state.netherNetRequests == 1 }

            val offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\na=fingerprint:sha-256 AB:CD\r\n"
            // The console's offer and its candidate go as two messages on connection 77.
            console.send(netherNetMessage(5, relayId, "CONNECTREQUEST 77 $offer"), NetherNetRelay.LAN_PORT)
            console.send(netherNetMessage(5, relayId, "CANDIDATEADD 77 candidate:1 1 udp 1 192.168.1.5 5000 typ host"), NetherNetRelay.LAN_PORT)
            val response = signal(console.receive()!!)
            assertTrue(response, response.contains("CONNECTRESPONSE 77 v=0"))
            assertTrue(response, response.contains("a=setup:active"))
            val candidate = signal(console.receive()!!)
            assertTrue(candidate, candidate.contains("CANDIDATEADD 77 candidate:1 1 udp 2130706431 127.0.0.1 ${standIn.udpPort} typ host"))
            val sent = standIn.offers["5"]!!
            assertTrue(sent, sent.contains("a=candidate:1 1 udp 1 192.168.1.5 5000 typ host"))
            assertTrue(sent, sent.contains("a=identity:"))
        }
        waitFor("the join") { state.joins == 1 }
    }

    @Test
    fun aRefusingServerGivesConnectError() {
        connectStandIn(refuse = "3")
        Console().use { console ->
            console.send(netherNetPacket(0, 5), NetherNetRelay.LAN_PORT)
            val relayId = openNetherNet(console.receive()!!).second
            console.send(netherNetMessage(5, relayId, "CONNECTREQUEST 9 v=0\r\n"), NetherNetRelay.LAN_PORT)
            assertEquals("CONNECTERROR 9 3", signal(console.receive()!!))
        }
    }

    @Test
    fun disconnectFreesThePortsAndResetsTheStatus() {
        connectStandIn()
        disconnect()
        assertEquals(RelayState(), state)
        // Binding each LAN port throws if the relay left its socket open.
        DatagramSocket(Relay.LAN_PORT).close()
        DatagramSocket(NetherNetRelay.LAN_PORT).close()
    }

    @Test
    fun errorsShowInTheState() {
        // A .invalid host name never resolves, so the error must name the host.
        connect(Server("", "no-such-host.invalid", 19132))
        waitFor("the error") { state.error != null }
        assertTrue(state.error!!, state.error!!.contains("no-such-host.invalid"))
        disconnect()

        // Holding the RakNet LAN port makes the relay's own bind fail, which shows as lanError
        // rather than error.
        DatagramSocket(Relay.LAN_PORT).use {
            connect(Server("", "127.0.0.1", 19132))
            waitFor("the LAN error") { state.lanError != null }
            assertTrue(state.lanError!!, state.lanError!!.startsWith("RakNet relay: the port is already in use"))
        }
    }

    private companion object {
        /** The text of a NetherNet signalling message. */
        fun signal(packet: ByteArray) = openNetherNet(packet).third.let { String(it, 12, it.size - 12) }

        /**
         * Frames one packet as a varuint id and the payload, prefixed by its varuint length, after
         * a 0xFE marker; when compressed, the framed bytes are raw deflate at level 6 with a 0
         * byte between the marker and the data.
         */
        fun batch(id: Int, payload: ByteArray, compressed: Boolean): ByteArray {
            val packet = Out().varuint(id).bytes(payload).toByteArray()
            val raw = Out().varuint(packet.size).bytes(packet).toByteArray()
            if (!compressed) return Out().u8(0xFE).bytes(raw).toByteArray()
            val deflater = Deflater(6, true).apply { setInput(raw); finish() }
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Deflates in 8 KiB chunks until the deflater has finished.
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
            return Out().u8(0xFE).u8(0).bytes(out.toByteArray()).toByteArray()
        }

        fun unbatch(body: ByteArray): List<Pair<Int, ByteArray>> {
            // Anything that is not a batch gives an empty list.
            if (u8(body, 0) != 0xFE) return emptyList()
            // Skips the marker and the byte after it and inflates raw deflate, so only compressed
            // batches can be read.
            val inflater = Inflater(true).apply { setInput(body, 2, body.size - 2) }
            // Inflates at most 64 KiB and keeps just the bytes produced.
            val raw = ByteArray(65536).let { it.copyOf(inflater.inflate(it)) }
            val (length, start) = varuint(raw, 0)
            val (id, at) = varuint(raw, start)
            // Only the first packet of the batch is returned.
            return listOf(id to raw.copyOfRange(at, start + length))
        }

        /**
         * A three-part token: fixed header and signature parts around the claims in unpadded
         * base64url.
         */
        fun jwt(claims: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".c2ln"

        /** A login packet: protocol, then the connection request with the chain and the client data. */
        fun login(name: String): ByteArray {
            val chain = """{"chain":["${jwt("""{"extraData":{"displayName":"$name"}}""")}"]}""".toByteArray()
            val client = jwt("""{"DeviceOS":13,"GameVersion":"1.21.50"}""").toByteArray()
            // The two lengths inside are little-endian ints, hence the 8 extra bytes; the protocol
            // outside is big-endian and the total length a varuint.
            val request = java.nio.ByteBuffer.allocate(8 + chain.size + client.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(chain.size).put(chain).putInt(client.size).put(client).array()
            return Out().i32be(766).varuint(request.size).bytes(request).toByteArray()
        }
    }
}
