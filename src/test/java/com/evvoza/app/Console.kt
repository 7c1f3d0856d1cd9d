package com.evvoza.app

import com.evvoza.stubs.GameServer
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Plays a console on this machine with a plain UDP socket. */
class Console : AutoCloseable {
    val socket = DatagramSocket(0).apply { soTimeout = 5000 }

    fun send(data: ByteArray, port: Int) =
        socket.send(DatagramPacket(data, data.size, InetSocketAddress("127.0.0.1", port)))

    /** The next datagram, or null when none comes in time. */
    fun receive(): ByteArray? {
        val packet = DatagramPacket(ByteArray(65535), 65535)
        return try {
            socket.receive(packet)
            packet.data.copyOf(packet.length)
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /** Sends an unconnected ping to the RakNet LAN port and returns the pong's status string. */
    fun ping(): String? {
        send(Out().u8(0x01).i64(System.currentTimeMillis()).bytes(MAGIC).i64(42).toByteArray(), Relay.LAN_PORT)
        val pong = receive() ?: return null
        return String(pong, 35, pong.size - 35)
    }

    override fun close() = socket.close()

    companion object {
        val MAGIC = GameServer.MAGIC

        private val KEY = MessageDigest.getInstance("SHA-256")
            .digest(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0xDEADBEEFL).array())

        /** A NetherNet LAN packet as a console sends it: MAC, then AES of the header and body. */
        fun netherNetPacket(id: Int, sender: Long, body: ByteArray = ByteArray(0)): ByteArray {
            val plain = ByteBuffer.allocate(20 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((20 + body.size).toShort()).putShort(id.toShort()).putLong(sender).put(ByteArray(8)).put(body).array()
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY, "HmacSHA256")) }.doFinal(plain)
            return mac + Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY, "AES")) }.doFinal(plain)
        }

        fun netherNetMessage(sender: Long, recipient: Long, text: String): ByteArray {
            val bytes = text.toByteArray()
            val body = ByteBuffer.allocate(12 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(recipient).putInt(bytes.size).put(bytes).array()
            return netherNetPacket(2, sender, body)
        }

        /** (id, sender, body) of a NetherNet packet. */
        fun openNetherNet(data: ByteArray): Triple<Int, Long, ByteArray> {
            val plain = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES")) }
                .doFinal(data, 32, data.size - 32)
            val buf = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN)
            return Triple(buf.getShort(2).toInt(), buf.getLong(4), plain.copyOfRange(20, plain.size))
        }

        /** A game-server stand-in on one free port for both UDP and HTTP. */
        fun gameServer(name: String = "StandInWorld", refuse: String? = null): GameServer {
            repeat(20) {
                val port = ServerSocket(0).use { it.localPort }
                try {
                    return GameServer(port, port, name, 3, 10, refuse).start()
                } catch (e: BindException) {
                }
            }
            error("no free port")
        }

        fun waitFor(what: String, seconds: Int = 10, check: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!check()) {
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(50)
            }
        }
    }
}
