/*
 * STAND-IN for the game's server, which is not rebuilt here. On UDP it answers RakNet unconnected
 * pings (0x01, 0x02) with an unconnected pong whose status it builds from its own settings, and
 * sends every other datagram back to its sender. Over HTTP it serves the NetherNet join endpoint:
 * GET /v1/join gives its status JSON, and POST /v1/join/{id} with an SDP offer gives an SDP answer
 * made from that offer plus an `a=candidate:` line of its own, or, when started to refuse, a bare
 * decimal error code.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=com.evvoza.stubs.GameServerKt \
 *            -Dexec.args="UDP_PORT HTTP_PORT NAME PLAYERS MAX [REFUSE_CODE]"
 */
package com.evvoza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject

class GameServer(
    udpPort: Int,
    httpPort: Int,
    val name: String,
    val players: Int,
    val maxPlayers: Int,
    /** When set, every join is refused with this code. */
    val refuse: String? = null,
) {
    private val udp = DatagramSocket(udpPort)
    private val http = HttpServer.create(InetSocketAddress(httpPort), 0)
    private val guid = Random.nextLong() and Long.MAX_VALUE
    val udpPort: Int get() = udp.localPort
    val httpPort: Int get() = http.address.port

    /** The offers that reached POST /v1/join/{id}, by id. */
    val offers = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun status(): String =
        "MCPE;$name;$PROTOCOL;$VERSION;$players;$maxPlayers;$guid;$LEVEL;Survival;1;$udpPort;${udpPort + 1};"

    fun start(): GameServer {
        thread(name = "game-server-udp", isDaemon = true) { serveUdp() }
        http.createContext("/v1/join") { exchange -> exchange.use { serveHttp(it) } }
        http.start()
        return this
    }

    fun stop() {
        udp.close()
        http.stop(0)
    }

    private fun serveUdp() {
        val buffer = ByteArray(65535)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
            } catch (e: java.io.IOException) {
                return
            }
            val data = packet.data.copyOf(packet.length)
            val id = if (data.isEmpty()) -1 else data[0].toInt() and 0xFF
            val reply = if ((id == 0x01 || id == 0x02) && data.size >= 9) pong(data) else data
            udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun pong(ping: ByteArray): ByteArray {
        val motd = status().toByteArray()
        return ByteBuffer.allocate(35 + motd.size)
            .put(0x1c.toByte())
            .put(ping, 1, 8)
            .putLong(guid)
            .put(MAGIC)
            .putShort(motd.size.toShort())
            .put(motd)
            .array()
    }

    private fun serveHttp(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val (code, type, body) = when {
            exchange.requestMethod == "GET" && path == "/v1/join" -> Triple(200, "application/json", statusJson())
            exchange.requestMethod == "POST" && path.startsWith("/v1/join/") -> {
                val offer = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                offers[path.removePrefix("/v1/join/")] = offer
                if (refuse != null) Triple(400, "text/plain", refuse) else Triple(200, "application/sdp", answer(offer))
            }
            else -> Triple(404, "text/plain", "not found")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun statusJson(): String = JSONObject()
        .put("name", name)
        .put("protocol", PROTOCOL)
        .put("version", VERSION)
        .put("players", players)
        .put("maxPlayers", maxPlayers)
        .put("gameType", 0)
        .put("level", LEVEL)
        .toString()

    /** The offer's session and media lines with our own ICE credentials, role and one host candidate. */
    private fun answer(offer: String): String {
        val lines = offer.split("\r\n", "\n").filter { it.isNotEmpty() }
            .filterNot { it.startsWith("a=candidate:") || it.startsWith("a=identity:") || it.startsWith("a=ice-") }
            .map {
                when {
                    it.startsWith("a=setup:") -> "a=setup:active"
                    it.startsWith("o=") -> "o=- ${guid} 2 IN IP4 127.0.0.1"
                    else -> it
                }
            }
            .toMutableList()
        val media = lines.indexOfFirst { it.startsWith("m=") }.let { if (it < 0) lines.size else it + 1 }
        lines.addAll(media, listOf("a=ice-ufrag:${guid.toString(36).take(4)}", "a=ice-pwd:${guid.toString(16)}"))
        lines.add("a=candidate:1 1 udp 2130706431 127.0.0.1 $udpPort typ host")
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    companion object {
        const val PROTOCOL = 766
        const val VERSION = "1.21.50"
        const val LEVEL = "Stand-in level"
        /** RakNet's offline-message magic. */
        val MAGIC = byteArrayOf(
            0x00, -0x01, -0x01, 0x00, -0x02, -0x02, -0x02, -0x02,
            -0x03, -0x03, -0x03, -0x03, 0x12, 0x34, 0x56, 0x78,
        )
    }
}

fun main(args: Array<String>) {
    if (args.size < 5) {
        println("usage: UDP_PORT HTTP_PORT NAME PLAYERS MAX [REFUSE_CODE]")
        return
    }
    val server = GameServer(args[0].toInt(), args[1].toInt(), args[2], args[3].toInt(), args[4].toInt(), args.getOrNull(5)).start()
    println("Game server stand-in \"${server.name}\": RakNet on UDP ${server.udpPort}, NetherNet HTTP on ${server.httpPort}")
    Thread.currentThread().join()
}
