package com.evvoza.app

import com.evvoza.app.Console.Companion.gameServer
import com.evvoza.app.Console.Companion.waitFor
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val address = InetSocketAddress("127.0.0.1", 1)

    @Test
    fun rakSessionSplitsReassemblesOrdersAndAcknowledges() {
        val toB = ArrayList<ByteArray>()
        val toA = ArrayList<ByteArray>()
        val received = ArrayList<ByteArray>()
        val a = RakSession(address, 400, { data, _ -> toB += data }) {}
        val b = RakSession(address, 400, { data, _ -> toA += data }) { received += it }
        val big = ByteArray(1000) { it.toByte() }
        a.send(byteArrayOf(1))
        a.send(big)
        a.send(byteArrayOf(3))
        a.flush(0)
        assertEquals(4, toB.size)

        // Delivered backwards and then again: each message comes out once, in the order sent.
        toB.reversed().forEach(b::onDatagram)
        toB.forEach(b::onDatagram)
        assertEquals(3, received.size)
        assertArrayEquals(byteArrayOf(1), received[0])
        assertArrayEquals(big, received[1])
        assertArrayEquals(byteArrayOf(3), received[2])

        // Once acknowledged, nothing is sent again.
        b.flush(0)
        assertEquals(0xC0, u8(toA.single(), 0))
        toA.forEach(a::onDatagram)
        toB.clear()
        a.flush(10_000)
        assertTrue(toB.isEmpty())
    }

    @Test
    fun rakSessionResendsWhatIsNotAcknowledged() {
        val sent = ArrayList<ByteArray>()
        val a = RakSession(address, 400, { data, _ -> sent += data }) {}
        a.send(byteArrayOf(7))
        a.send(byteArrayOf(8), reliable = false)
        a.flush(0)
        val first = sent.removeAt(0)
        a.flush(400)
        assertTrue(sent.isEmpty())
        // After 500 ms only the reliable frame goes again, under a new sequence number.
        a.flush(600)
        val again = sent.removeAt(0)
        assertEquals(1, u24le(again, 1))
        assertArrayEquals(first.copyOfRange(4, 15), again.copyOfRange(4, again.size))
        // A NACK sends it again at once.
        a.onDatagram(Out().u8(0xA0).u16be(1).u8(1).u24le(1).toByteArray())
        a.flush(601)
        assertEquals(2, u24le(sent.single(), 1))
    }

    @Test
    fun rakSessionDeliversPastTheWrapOfItsIndices() {
        // A long session: 2^24 + 2 reliable ordered frames, so both 24-bit indices wrap to 0.
        var delivered = 0
        val b = RakSession(address, 1400, { _, _ -> }) { delivered++ }
        val total = (1 shl 24) + 2
        for (start in 0 until total step 4096) {
            val datagram = Out().u8(0x84).u24le(start / 4096)
            for (i in start until minOf(total, start + 4096)) datagram.u8(0x60).u16be(8).u24le(i).u24le(i).u8(0).u8(i)
            b.onDatagram(datagram.toByteArray())
        }
        assertEquals(total, delivered)
    }

    @Test
    fun transferJoinReportsBrokenBatchesAndDisconnects() {
        val activities = ArrayList<String?>()
        var consoles = -1
        val join = TransferJoin("play.example", 19132, { 1L }, { _, _ -> }) { count, _, activity ->
            consoles = count
            activities += activity
        }
        join.onPacket(Out().u8(0x07).bytes(Console.MAGIC).addr(address).u16be(1400).i64(7).toByteArray(), address)
        assertEquals(1, consoles)
        val console = RakSession(address, 1400, { data, _ -> join.onPacket(data, address) }) {}
        fun send(body: ByteArray) {
            console.send(body)
            console.flush(0)
        }
        fun game(id: Int, payload: ByteArray): ByteArray {
            val packet = Out().varuint(id).bytes(payload).toByteArray()
            return Out().varuint(packet.size).bytes(packet).toByteArray()
        }

        send(Out().u8(0xFE).bytes(game(193, Out().i32be(766).toByteArray())).toByteArray())
        assertEquals("127.0.0.1: network settings sent (console protocol 766)", activities.last())
        // From here on every batch names its compression; 255 means none.
        send(Out().u8(0xFE).u8(7).bytes(game(1, ByteArray(4))).toByteArray())
        assertEquals("127.0.0.1: bad game packet: java.io.IOException: compression 7 isn't supported", activities.last())
        send(Out().u8(0xFE).u8(0xFF).bytes(game(5, Out().varuint(3).varuint(0).string("bye").toByteArray())).toByteArray())
        assertEquals("127.0.0.1: console disconnected: reason -2, \"bye\"", activities.last())
        send(byteArrayOf(21))
        assertEquals("127.0.0.1: left before the transfer", activities.last())
        join.tick(System.nanoTime() / 1_000_000)
        assertEquals(0, consoles)
        assertFalse(join.active)
    }

    @Test
    fun relayListsTheServerItselfWhenTheServerDoesNotAnswer() {
        fun pongFrom(relay: Relay): String? {
            val runner = thread { relay.run() }
            try {
                return Console().use { console ->
                    console.socket.soTimeout = 1000
                    (1..3).firstNotNullOfOrNull { console.ping() }
                }
            } finally {
                relay.stop()
                runner.join()
            }
        }
        val silentPort = java.net.DatagramSocket().use { it.localPort }
        val fallback = pongFrom(Relay("127.0.0.1", silentPort, "Cozy;Place") { _, _, _ -> })!!
        assertTrue(fallback, Regex("""MCPE;CozyPlace;121;1\.0;0;10;\d+;CozyPlace;Survival;1;19132;19133;""").matches(fallback))

        assertNull(pongFrom(Relay("127.0.0.1", silentPort, null, fallbackAllowed = { false }) { _, _, _ -> }))

        // In transfer mode a NetherNet server's status is listed, missing fields taking defaults.
        val status = JSONObject().put("name", "Nether").put("protocol", 800).put("players", 2).put("maxPlayers", 5)
        val listing = pongFrom(Relay("127.0.0.1", silentPort, null, netherNetStatus = { status }, transferListener = { _, _, _ -> }) { _, _, _ -> })!!
        assertTrue(listing, Regex("""MCPE;Nether;800;;2;5;\d+;;Survival;1;19132;19133;""").matches(listing))
    }

    @Test
    fun netherNetServerAddsCandidatesKeepsTheIdentityAndSplitsTheAnswer() {
        val standIn = gameServer()
        try {
            val server = NetherNetServer("127.0.0.1", standIn.httpPort)
            assertTrue(server.join("1", "v=0\r\n", emptyList()) is NetherNetServer.JoinResult.Unreachable)
            server.start()
            waitFor("the status") { server.serverUp }
            assertEquals("StandInWorld · version 1.21.50 · 3/10 players · NetherNet", server.info)

            val offer = "v=0\r\na=identity:${identity("Steve")}\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\n"
            val result = server.join(
                "1", offer,
                listOf("candidate:1 1 udp 1 10.0.0.2 5000 typ host", "a=candidate:2 1 udp 1 fe80::1 5000 typ host"),
                dropIpv6 = true,
            ) as NetherNetServer.JoinResult.Answer
            server.stop()
            val sent = NetherNetServer.sdpLines(standIn.offers["1"]!!)
            assertEquals(1, sent.count { it.startsWith("a=identity:") })
            assertEquals(listOf("a=candidate:1 1 udp 1 10.0.0.2 5000 typ host"), sent.filter { it.startsWith("a=candidate:") })
            assertEquals("Steve", NetherNetServer.gamertagOf(offer))
            assertEquals(
                "identity from \"xboxlive.com\", gamertag Steve; 1 candidate(s): host 10.0.0.2",
                NetherNetServer.describeOffer(standIn.offers["1"]!!),
            )

            val (answer, candidates) = NetherNetServer.splitCandidates(result.sdp)
            assertEquals(listOf("candidate:1 1 udp 2130706431 127.0.0.1 ${standIn.udpPort} typ host"), candidates)
            assertTrue(answer.endsWith("\r\n"))
            assertFalse(answer.contains("candidate"))
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun joseReadsClaimsQuotesJsonAndConvertsSignatures() {
        val claims = Base64.getUrlEncoder().encodeToString("""{"xname":"Ann?"}""".toByteArray())
        assertTrue(claims.endsWith("="))
        assertEquals("Ann?", Jose.payload("e30.$claims.sig")!!.getString("xname"))
        assertNull(Jose.payload("not a token"))

        assertEquals("\"a\\\"b\\\\c\\u0001\"", Jose.json("a\"b\\c\u0001"))
        assertEquals("a\"b\\c\u0001", JSONObject("{\"k\":${Jose.json("a\"b\\c\u0001")}}").getString("k"))

        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        repeat(30) {
            val data = byteArrayOf(it.toByte())
            val der = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(data); sign() }
            val raw = Jose.derToRaw(der, 32)
            assertEquals(64, raw.size)
            val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(keys.public); update(data) }
            assertTrue(verifier.verify(raw))
        }
    }

    private fun identity(gamertag: String): String {
        val token = "e30." + Jose.b64url("""{"xname":"$gamertag"}""".toByteArray()) + ".sig"
        val data = JSONObject()
            .put("assertion", JSONObject().put("token", token).toString())
            .put("idp", JSONObject().put("domain", "xboxlive.com"))
        return Base64.getEncoder().encodeToString(data.toString().toByteArray())
    }
}
