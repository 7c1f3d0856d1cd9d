/*
 * Runs one RakNet peer over a caller-supplied raw sender. onDatagram drops acknowledged datagrams
 * from unacked, requeues NACKed ones, and passes each data frame through duplicate filtering,
 * split reassembly and per-channel ordering before onMessage. send only encodes frames into
 * pending, and nothing leaves until flush. flush emits queued ACKs, requeues frames that have gone
 * unacknowledged too long, and packs pending frames into numbered datagrams. The mutable state has
 * no locking.
 */
package com.evvoza.app

import java.io.ByteArrayOutputStream
import java.net.SocketAddress
import java.util.TreeSet

/**
 * Сессия RakNet для одного адреса: разбор входящих фреймов, ACK/NACK,
 * сборка split-фреймов, упорядочивание по каналам и отправка с переотправкой.
 */
class RakSession(
    val addr: SocketAddress,
    val mtu: Int,
    val sendRaw: (ByteArray, SocketAddress) -> Unit,
    val onMessage: (ByteArray) -> Unit,
) {
    companion object {
        private const val RESEND_AFTER_MS = 500L
        private const val MAX_OPEN_SPLITS = 16
        private const val MAX_ORDER_AHEAD = 4096

        /**
         * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes.
         */
        private fun now(): Long = System.nanoTime() / 1_000_000

        // reliability = flags >> 5:
        // 0 Unreliable, 1 UnreliableSeq, 2 Reliable, 3 ReliableOrdered,
        // 4 ReliableSeq, 6 ReliableWithAckReceipt, 7 ReliableOrderedWithAckReceipt
        private val RELIABLE = setOf(2, 3, 4, 6, 7)
        private val SEQUENCED = setOf(1, 4)
        private val ORDERED = setOf(1, 3, 4, 7)

        /**
         * Collapses numbers into runs. For example, {5,1,2,3} sorts to 1,2,3,5 and gives a range
         * record (flag 0, 1..3) followed by a single record (flag 1, 5).
         */
        private fun encodeAck(seqs: Collection<Int>): ByteArray {
            val sorted = seqs.sorted()
            val ranges = mutableListOf<Pair<Int, Int>>()
            for (s in sorted) {
                val last = ranges.lastOrNull()
                if (last != null && s == last.second + 1) {
                    ranges[ranges.size - 1] = last.first to s
                } else {
                    ranges.add(s to s)
                }
            }
            val b = Out().u8(0xC0).u16be(ranges.size)
            for ((a, z) in ranges) {
                if (a == z) b.u8(1).u24le(a)
                else b.u8(0).u24le(a).u24le(z)
            }
            return b.toByteArray()
        }

        /**
         * Reads the 16-bit record count after the header byte. A truncated record ends the list
         * early. Ranges that run backwards or span more than 4096 are skipped, which bounds how
         * many numbers one packet can expand into.
         */
        private fun decodeAck(data: ByteArray): List<Int> {
            if (data.size < 3) return emptyList()
            val out = mutableListOf<Int>()
            var o = 3
            val count = u16be(data, 1)
            repeat(count) {
                if (o + 4 > data.size) return out
                val single = u8(data, o) != 0; val a = u24le(data, o + 1); o += 4
                if (single) out.add(a)
                else {
                    if (o + 3 > data.size) return out
                    val z = u24le(data, o); o += 3
                    val span = z - a
                    if (span in 0..4096) out.addAll(a..z)
                }
            }
            return out
        }

        /**
         * Reliability goes in the top three bits and 0x10 marks a split. Length is in bits, so a
         * 10-byte body writes 80.
         */
        private fun frame(body: ByteArray, rel: Int, rindex: Int = 0, oindex: Int = 0,
                          split: Triple<Int, Int, Int>? = null): ByteArray {
            val out = Out().u8((rel shl 5) or (if (split != null) 0b10000 else 0))
                .u16be(body.size * 8) // длина в битах
            if (rel in RELIABLE) out.u24le(rindex)
            // The zero after the order index is the channel, so every sent ordered frame uses
            // channel 0.
            if (rel in ORDERED) out.u24le(oindex).u8(0)
            if (split != null) out.i32be(split.first).u16be(split.second).i32be(split.third)
            return out.bytes(body).toByteArray()
        }
    }

    val created = now()
    /**
     * Refreshed on every incoming datagram, ACKs and NACKs included.
     */
    var lastRecv = now()
    var closed = false

    private var sendSeq = 0
    private var relIndex = 0
    private var orderIndex = 0
    private var splitId = 0

    private class Frame(val bytes: ByteArray, val reliable: Boolean)
    private val pending = ArrayDeque<Frame>()
    /**
     * Maps a datagram sequence number to its send time and the reliable frames it carried, so ACK,
     * NACK and timeouts act per datagram.
     */
    private val unacked = HashMap<Int, Pair<Long, List<Frame>>>()
    private val ackQueue = TreeSet<Int>()
    private val seenRel = HashSet<Int>() // пришедшие индексы от relBase и выше
    private var relBase = 0 // все надёжные индексы ниже этого уже пришли (по модулю 2^24)
    private val splits = HashMap<Int, HashMap<Int, ByteArray>>() // splitId -> part -> body
    /**
     * Next order index expected on each channel. orderBuf holds bodies that arrived early, keyed
     * by order index.
     */
    private val orderNext = HashMap<Int, Int>()
    private val orderBuf = HashMap<Int, HashMap<Int, ByteArray>>()

    // ---- приём ----

    fun onDatagram(data: ByteArray) {
        lastRecv = now()
        // The ACK bit is tested before the NACK bit. Any other header is parsed as a data
        // datagram.
        val h = u8(data, 0)
        when {
            h and 0x40 != 0 -> for (s in decodeAck(data)) unacked.remove(s) // ACK
            h and 0x20 != 0 -> for (s in decodeAck(data)) unacked.remove(s)?.let { pending.addAll(it.second) } // NACK
            else -> {
                if (data.size < 4) return
                // The sequence is queued before its frames are parsed, so a datagram with
                // malformed frames is still acknowledged.
                ackQueue.add(u24le(data, 1))
                var o = 4
                while (o + 3 <= data.size) {
                    val flags = u8(data, o); val rel = flags ushr 5
                    val bitLen = u16be(data, o + 1); o += 3
                    // Rounds bits up to whole bytes, so 81 bits reads 11 bytes.
                    val length = (bitLen + 7) ushr 3
                    var rindex = -1; var oindex = 0; var channel = 0
                    if (rel in RELIABLE) { rindex = u24le(data, o); o += 3 }
                    if (rel in SEQUENCED) o += 3 // seq index для нас не нужен
                    if (rel in ORDERED) {
                        oindex = u24le(data, o); channel = u8(data, o + 3); o += 4
                    }
                    var split: Triple<Int, Int, Int>? = null
                    if (flags and 0b10000 != 0) {
                        split = Triple(i32be(data, o), u16be(data, o + 4), i32be(data, o + 6))
                        o += 10
                    }
                    // A frame running past the end stops parsing, but earlier frames in the
                    // datagram were already handled.
                    if (o + length > data.size) return
                    val part = data.copyOfRange(o, o + length); o += length
                    onFrame(rel, rindex, oindex, channel, split, part)
                }
            }
        }
    }

    private fun onFrame(rel: Int, rindex: Int, oindex: Int, channel: Int,
                        split: Triple<Int, Int, Int>?, part: ByteArray) {
        // Drops a reliable index that lies behind relBase within half the 24-bit space, or that is
        // already in seenRel. For example, base 10 and index 9 give 0xFFFFFF, which is ≥ 0x800000.
        if (rindex >= 0 && (((rindex - relBase) and 0xFFFFFF) >= 0x800000 || !seenRel.add(rindex))) return // дубль
        // Slides relBase past contiguous arrivals, so seenRel keeps only indexes beyond a gap. For
        // example, base 5 with {5,6,8} moves to 7, leaving {8}.
        while (seenRel.remove(relBase)) relBase = (relBase + 1) and 0xFFFFFF

        var body = part
        if (split != null) {
            val (count, id, idx) = split
            // Rejects counts outside 1..4096, out-of-range part indexes, and new split ids once 16
            // are open.
            if (count !in 1..4096 || idx !in 0 until count) return
            if (id !in splits && splits.size >= MAX_OPEN_SPLITS) return
            val parts = splits.getOrPut(id) { HashMap() }
            parts[idx] = part
            // A repeated part index overwrites instead of counting, so assembly waits for every
            // distinct index.
            if (parts.size < count) return
            val whole = ByteArrayOutputStream()
            for (i in 0 until count) whole.write(parts[i] ?: return)
            splits.remove(id)
            body = whole.toByteArray()
        }

        // Only types 3 and 7 are reordered. Every other type, sequenced ones included, is
        // delivered once complete.
        when (rel) {
            3, 7 -> {
                var next = orderNext[channel] ?: 0
                // Drops an index already passed. For example, next 10 and oindex 8 give distance
                // 2.
                if (((next - oindex) and 0xFFFFFF) in 1 until 0x800000) return
                // Indexes 4096 or more ahead are dropped, which bounds each channel buffer.
                if (((oindex - next) and 0xFFFFFF) >= MAX_ORDER_AHEAD) return
                val buf = orderBuf.getOrPut(channel) { HashMap() }
                buf[oindex] = body
                // Releases buffered bodies from next up to the first gap, so filling one gap can
                // deliver several messages.
                while (true) {
                    val b = buf.remove(next) ?: break
                    next = (next + 1) and 0xFFFFFF; orderNext[channel] = next
                    onMessage(b)
                }
            }
            else -> onMessage(body)
        }
    }

    // ---- отправка ----

    /** Поставить сообщение в очередь отправки. */
    fun send(body: ByteArray, reliable: Boolean = true) {
        // Unreliable messages become one type-0 frame, with no index or splitting, whatever their
        // size.
        if (!reliable) {
            pending.add(Frame(frame(body, 0), false))
            return
        }
        // One order index is shared by all fragments of a message, while each fragment takes its
        // own reliable index.
        val oi = orderIndex++
        val maxFragment = mtu - 60
        if (body.size <= maxFragment) {
            pending.add(Frame(frame(body, 3, relIndex++, oi), true))
        } else {
            val sid = splitId; splitId = (splitId + 1) and 0xFFFF
            // Ceiling division. With mtu 1400 the fragment size is 1340, so a 3000-byte body
            // becomes parts of 1340, 1340 and 320.
            val count = (body.size + maxFragment - 1) / maxFragment
            for (i in 0 until count) {
                val chunk = body.copyOfRange(i * maxFragment, minOf(body.size, (i + 1) * maxFragment))
                pending.add(Frame(frame(chunk, 3, relIndex++, oi, Triple(count, sid, i)), true))
            }
        }
    }

    fun flush(now: Long) {
        // All datagrams received since the last flush are acknowledged in one packet, before any
        // data is sent.
        if (ackQueue.isNotEmpty()) {
            sendRaw(encodeAck(ackQueue), addr); ackQueue.clear()
        }
        // не подтверждённые дольше RESEND_AFTER_MS -> вернуть фреймы на переотправку
        unacked.filterValues { now - it.first > RESEND_AFTER_MS }.keys.forEach { s ->
            unacked.remove(s)?.let { pending.addAll(it.second) }
        }
        // фреймы -> пакеты 0x84 в пределах MTU
        val limit = mtu - 28 - 4
        // Packs frames greedily in queue order while they fit under limit, which leaves room for
        // the 4-byte header written below. A first frame larger than limit still goes alone.
        while (pending.isNotEmpty()) {
            val group = mutableListOf(pending.removeFirst())
            var size = group[0].bytes.size
            while (pending.isNotEmpty() && size + pending.first().bytes.size <= limit) {
                group.add(pending.removeFirst()); size += group.last().bytes.size
            }
            val seq = sendSeq; sendSeq = (sendSeq + 1) and 0xFFFFFF
            val out = Out().u8(0x84).u24le(seq)
            group.forEach { out.bytes(it.bytes) }
            sendRaw(out.toByteArray(), addr)
            // Only reliable frames are kept for resend; unreliable ones are forgotten once sent.
            val reliables = group.filter { it.reliable }
            if (reliables.isNotEmpty()) unacked[seq] = now to reliables
        }
    }
}
