package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TCP NAT core over the TUN device: turns outbound IPv4/TCP packets into L4 bytes for a
 * connId and wraps remote bytes back into TCP segments for the TUN device.
 *
 * The flow tables are guarded by [mutex]; [handleOutbound] and [handleInbound] take it
 * themselves.
 *
 * This is a minimal TCP state machine, not a full RFC-793 implementation:
 *  - Client SYN → allocate connId and reply SYN,ACK toward the client (MSS-clamped). A SYN that
 *    carries data has that data forwarded right away, prefixed with the socks header.
 *  - Client data with seq == [Flow.clientSeq] → forward the payload and ACK it. Only the FIRST
 *    outbound bytes of a flow are prefixed with the socks header. Out-of-order / retransmitted
 *    segments are ACKed but NOT forwarded.
 *  - Client FIN → forward in-order data it carries, reply FIN,ACK and drop the flow.
 *  - Client RST → drop the flow.
 *  - Remote data → split to MSS, build L3 segments with ack=[Flow.clientSeq].
 */
class TunTcpNat(private val allocateConnId: () -> Int) {

    private val mutex = Mutex()
    private val byKey = HashMap<Key, Flow>()
    private val byConnId = HashMap<Int, Flow>()
    private var ipId = 1
    private var logged = 0

    /**
     * Handle an outbound (L3) TCP packet captured from the TUN device. Parses it and processes
     * it under [mutex].
     */
    suspend fun handleOutbound(packet: ByteArray): OutboundResult {
        // Packets that are not IPv4/TCP are reported as not consumed. Parsing happens before the
        // lock is taken.
        val seg = parseTcp(packet) ?: return OutboundResult(consumed = false)
        return mutex.withLock { handleParsed(seg) }
    }

    /** Wraps remote bytes for [connId] into TUN segments; returns null if [connId] is unknown. */
    suspend fun handleInbound(connId: Int, payload: ByteArray): List<ByteArray>? = mutex.withLock {
        // An empty payload produces no segments, but it still tells a known connId from an unknown
        // one.
        if (payload.isEmpty()) {
            return@withLock if (byConnId.containsKey(connId)) emptyList() else null
        }
        val flow = byConnId[connId] ?: return@withLock null
        val out = ArrayList<ByteArray>()
        var pos = 0
        val total = payload.size
        while (pos < total) {
            // Remote bytes are split at MSS: 3000 bytes give chunks of 1360, 1360 and 280, and
            // ourSeq advances by each.
            val chunkLen = minOf(MSS, total - pos)
            val chunk = payload.copyOfRange(pos, pos + chunkLen)
            out += buildTcp(
                srcIp = flow.dstIp, dstIp = flow.srcIp,
                sport = flow.key.dport, dport = flow.key.sport,
                seq = flow.ourSeq, ack = flow.clientSeq,
                flags = PSH or ACK, payload = chunk,
            )
            flow.ourSeq = add32(flow.ourSeq, chunkLen)
            pos += chunkLen
        }
        out
    }

    /** Tear down all flows. Best-effort: skipped if a handler currently holds [mutex]. */
    fun clear() {
        // This does not suspend, so it only tries the lock; flows stay if a handler is running.
        if (!mutex.tryLock()) return
        try {
            byKey.clear()
            byConnId.clear()
        } finally {
            mutex.unlock()
        }
    }

    // ── core (mutex held) ─────────────────────────────────────────────────────

    private fun handleParsed(seg: Segment): OutboundResult {
        // RST is checked before anything else, so any segment with RST set drops a matching flow
        // and gets no reply, whatever other flags it carries.
        if (seg.flags and RST != 0) {
            remove(seg.key)
            return OutboundResult(consumed = true)
        }
        // Only a bare SYN opens a flow; a client SYN,ACK goes through the flow lookup like any
        // other segment.
        if (seg.flags and SYN != 0 && seg.flags and ACK == 0) return onSyn(seg)

        // A non-SYN segment for an unknown 4-tuple is answered with RST,ACK.
        val flow = byKey[seg.key] ?: return OutboundResult(consumed = true, tunReplies = listOf(buildRst(seg)))

        if (seg.flags and FIN != 0) {
            // In-order data riding on the FIN is forwarded (behind the socks header if it is the
            // flow's first) before the flow is dropped.
            val l4 = if (seg.payload.isNotEmpty() && seg.seq == flow.clientSeq) {
                L4Send(flow.connId, if (flow.headerSent) seg.payload else socksHeader(flow.dstIp, flow.key.dport) + seg.payload)
            } else {
                null
            }
            // FIN consumes one sequence number after the payload, so a FIN with seq 1000 and 5
            // data bytes is acked with 1006.
            flow.clientSeq = add32(seg.seq, seg.payload.size + 1)
            val finAck = buildTcp(
                srcIp = flow.dstIp, dstIp = flow.srcIp,
                sport = flow.key.dport, dport = flow.key.sport,
                seq = flow.ourSeq, ack = flow.clientSeq, flags = FIN or ACK,
            )
            flow.ourSeq = add32(flow.ourSeq, 1)
            remove(seg.key)
            return OutboundResult(consumed = true, tunReplies = listOf(finAck), l4 = l4)
        }

        val replies = ArrayList<ByteArray>()
        var l4: L4Send? = null
        when {
            // Only the segment that starts exactly at the expected clientSeq is forwarded and
            // advances it.
            seg.payload.isNotEmpty() && seg.seq == flow.clientSeq -> {
                flow.clientSeq = add32(flow.clientSeq, seg.payload.size)
                // The socks header goes out once per flow, in front of the first forwarded bytes.
                val wire = if (!flow.headerSent) {
                    flow.headerSent = true
                    socksHeader(flow.dstIp, flow.key.dport) + seg.payload
                } else {
                    seg.payload
                }
                l4 = L4Send(flow.connId, wire)
                replies += buildTcp(
                    srcIp = flow.dstIp, dstIp = flow.srcIp,
                    sport = flow.key.dport, dport = flow.key.sport,
                    seq = flow.ourSeq, ack = flow.clientSeq, flags = ACK,
                )
            }
            seg.payload.isNotEmpty() -> {
                // Out-of-order or retransmitted segment (seq != clientSeq). The inbound path
                // has no seq/dup detection, so forwarding this would deliver its payload twice.
                // ACK the cumulative clientSeq instead.
                replies += buildTcp(
                    srcIp = flow.dstIp, dstIp = flow.srcIp,
                    sport = flow.key.dport, dport = flow.key.sport,
                    seq = flow.ourSeq, ack = flow.clientSeq, flags = ACK,
                )
            }
        }
        // A pure ACK with no payload produces no replies and no L4 bytes.
        return OutboundResult(consumed = true, tunReplies = replies, l4 = l4)
    }

    private fun onSyn(seg: Segment): OutboundResult {
        if (byKey.size >= MAX_FLOWS && seg.key !in byKey) return OutboundResult(consumed = true, tunReplies = listOf(buildRst(seg)))
        val existing = byKey[seg.key]
        if (existing != null) {
            // Duplicate SYN (client retransmit, lost SYN,ACK) — re-send the SYN,ACK; do NOT
            // allocate another connId.
            return OutboundResult(consumed = true, tunReplies = listOf(synAckPacket(existing, seg)))
        }
        val connId = allocateConnId()
        val clientSeq = add32(seg.seq, 1 + seg.payload.size) // client ISN + SYN + data forwarded below
        // Every flow uses the same fixed ISS. The SYN,ACK carries it, and since the SYN consumes
        // one number, our first data byte uses 0x20400001.
        val iss = 0x2040_0000L
        val hasPayload = seg.payload.isNotEmpty()
        val flow = Flow(
            key = seg.key,
            connId = connId,
            srcIp = intToIp(seg.key.src),
            dstIp = intToIp(seg.key.dst),
            clientSeq = clientSeq,
            ourSeq = add32(iss, 1),
            iss = iss,
            // A SYN carrying data has that data forwarded below together with the socks header,
            // so the header already counts as sent.
            headerSent = hasPayload,
        )
        // Both maps always hold the same flows; remove() drops an entry from both.
        byKey[seg.key] = flow
        byConnId[connId] = flow
        val synAck = buildTcp(
            srcIp = flow.dstIp, dstIp = flow.srcIp,
            sport = flow.key.dport, dport = flow.key.sport,
            seq = iss, ack = clientSeq, flags = SYN or ACK, mss = MSS,
        )
        // Non-empty SYN: forward its payload (socks header + body) immediately.
        val wire = if (hasPayload) L4Send(connId, socksHeader(flow.dstIp, flow.key.dport) + seg.payload) else null
        // At most 8 flows ever get a log line; clear() does not reset the counter.
        val log = if (logged < 8) {
            logged += 1
            val d = flow.dstIp
            val destination =
                "${d[0].toInt() and 0xff}.${d[1].toInt() and 0xff}.${d[2].toInt() and 0xff}.${d[3].toInt() and 0xff}"
            val source = flow.srcIp
            "TUN TCP NAT ${source[0].toInt() and 0xff}.${source[1].toInt() and 0xff}." +
                "${source[2].toInt() and 0xff}.${source[3].toInt() and 0xff}:${flow.key.sport} → " +
                "$destination:${flow.key.dport} connId=$connId"
        } else {
            null
        }
        return OutboundResult(
            consumed = true,
            tunReplies = listOf(synAck),
            l4 = wire,
            logLine = log,
        )
    }

    private fun synAckPacket(flow: Flow, seg: Segment): ByteArray {
        // The ack is recomputed from the retransmitted SYN's own seq, while the seq reuses the
        // stored ISS so the client sees an identical SYN,ACK.
        val clientSeq = add32(seg.seq, 1)
        return buildTcp(
            srcIp = flow.dstIp, dstIp = flow.srcIp,
            sport = flow.key.dport, dport = flow.key.sport,
            seq = flow.iss, ack = clientSeq, flags = SYN or ACK, mss = MSS,
        )
    }

    private fun remove(key: Key) {
        val flow = byKey.remove(key) ?: return
        byConnId.remove(flow.connId)
    }

    private fun buildRst(seg: Segment): ByteArray {
        // The ack is always seq plus 1, whatever the payload length. The RST carries the seq the
        // client acked, which its window accepts, or 0 when the segment has no ACK.
        val clientSeq = add32(seg.seq, 1)
        return buildTcp(
            srcIp = intToIp(seg.key.dst), dstIp = intToIp(seg.key.src),
            sport = seg.key.dport, dport = seg.key.sport,
            seq = if (seg.flags and ACK != 0) seg.ack else 0L, ack = clientSeq, flags = RST or ACK,
        )
    }

    private fun buildTcp(
        srcIp: ByteArray,
        dstIp: ByteArray,
        sport: Int,
        dport: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray = EMPTY,
        mss: Int? = null,
    ): ByteArray {
        // MSS option (kind 2, len 4) only on SYN,ACK.
        val options = if (mss != null) byteArrayOf(2, 4, (mss shr 8).toByte(), mss.toByte()) else EMPTY
        val ihl = 20
        val tcpHeaderLen = 20 + options.size
        val totalLen = ihl + tcpHeaderLen + payload.size
        val p = ByteArray(totalLen)

        // IPv4 header
        p[0] = (0x40 or (ihl / 4)).toByte()
        p[2] = (totalLen shr 8).toByte()
        p[3] = totalLen.toByte()
        p[4] = (ipId shr 8).toByte(); p[5] = ipId.toByte()
        // The IP ID is shared by all flows and wraps from 0xffff back to 1, never to 0.
        ipId++; if (ipId > 0xffff) ipId = 1
        // Sets the IPv4 Don't Fragment bit.
        p[6] = 0x40
        p[8] = 64
        p[9] = 6
        srcIp.copyInto(p, 12)
        dstIp.copyInto(p, 16)

        // TCP header
        var o = ihl
        p[o] = (sport shr 8).toByte(); p[o + 1] = sport.toByte()
        p[o + 2] = (dport shr 8).toByte(); p[o + 3] = dport.toByte()
        put32(p, o + 4, seq)
        put32(p, o + 8, ack)
        // The data offset is in 32-bit words: 20 bytes give 0x50, and 24 bytes with the MSS option
        // give 0x60.
        p[o + 12] = ((tcpHeaderLen / 4) shl 4).toByte()
        p[o + 13] = flags.toByte()
        p[o + 14] = 0xff.toByte(); p[o + 15] = 0xff.toByte() // window 65535
        options.copyInto(p, o + 20)
        o += tcpHeaderLen
        payload.copyInto(p, o)

        return Ipv4Checksums.fix(p)
    }

    /**
     * Addresses are raw big-endian Ints and are negative when the first octet is 128 or more.
     */
    private data class Key(val src: Int, val sport: Int, val dst: Int, val dport: Int)

    /**
     * srcIp and dstIp are the client's view of the flow; reply segments swap them, and the ports
     * too.
     */
    private class Flow(
        val key: Key,
        val connId: Int,
        val srcIp: ByteArray,
        val dstIp: ByteArray,
        var clientSeq: Long,
        var ourSeq: Long,
        val iss: Long,
        var headerSent: Boolean,
    )

    private data class Segment(val key: Key, val seq: Long, val flags: Int, val payload: ByteArray, val ack: Long)

    /** L4 bytes to send to the remote on [connId]. */
    data class L4Send(val connId: Int, val payload: ByteArray)

    /** Result of processing one outbound TUN packet. */
    data class OutboundResult(
        /** True — the packet was consumed (TCP flow handled). */
        val consumed: Boolean,
        /** L3 packets to write back to the TUN fd (NAT replies). */
        val tunReplies: List<ByteArray> = emptyList(),
        /** L4 bytes to send to the remote on the flow's connId (null if none). */
        val l4: L4Send? = null,
        /** A one-line diagnostic to log, set only for the first few flows. */
        val logLine: String? = null,
    )

    companion object {
        private const val FIN = 0x01
        private const val SYN = 0x02
        private const val RST = 0x04
        private const val PSH = 0x08
        private const val ACK = 0x10
        const val MSS = 1360
        private const val MAX_FLOWS = 512
        private val EMPTY = ByteArray(0)

        // ── pure helpers ──────────────────────────────────────────────────────

        internal fun socksHeader(ip: ByteArray, port: Int): ByteArray {
            // The layout is 7 bytes: 0x01, the port big-endian, then the 4 IPv4 address bytes.
            // Port 443 gives 01 01 BB.
            val h = ByteArray(7)
            h[0] = 0x01
            h[1] = (port shr 8).toByte()
            h[2] = port.toByte()
            ip.copyInto(h, 3)
            return h
        }

        private fun parseTcp(packet: ByteArray): Segment? {
            // 40 bytes is the smallest IPv4 header plus the smallest TCP header.
            if (packet.size < 40) return null
            if ((packet[0].toInt() shr 4) and 0xF != 4) return null
            if ((packet[9].toInt() and 0xff) != 6) return null
            val ihl = (packet[0].toInt() and 0x0F) * 4
            if (ihl < 20 || packet.size < ihl + 20) return null
            // IPv4 Total Length bounds the packet; a zero or oversized value falls back to the frame size.
            val ipTotal = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
            // Total Length can be shorter than the frame, which drops trailing padding from the
            // payload.
            val packetEnd = if (ipTotal == 0 || ipTotal > packet.size) packet.size else ipTotal
            if (packetEnd < ihl + 20) return null
            val tcpHdrLen = ((packet[ihl + 12].toInt() shr 4) and 0xF) * 4
            if (tcpHdrLen < 20 || ihl + tcpHdrLen > packetEnd) return null

            val srcIp = u32i(packet, 12)
            val dstIp = u32i(packet, 16)
            if (dstIp == 0x7F000001) return null // 127.0.0.1 loop guard

            val sport = u16(packet, ihl)
            val dport = u16(packet, ihl + 2)
            val seq = u32l(packet, ihl + 4)
            val flags = packet[ihl + 13].toInt() and 0xff
            val payloadStart = ihl + tcpHdrLen
            val payload = if (payloadStart < packetEnd) packet.copyOfRange(payloadStart, packetEnd) else EMPTY

            return Segment(Key(srcIp, sport, dstIp, dport), seq, flags, payload, u32l(packet, ihl + 8))
        }

        private fun u16(p: ByteArray, off: Int): Int =
            ((p[off].toInt() and 0xff) shl 8) or (p[off + 1].toInt() and 0xff)

        private fun u32i(p: ByteArray, off: Int): Int =
            ((p[off].toInt() and 0xff) shl 24) or ((p[off + 1].toInt() and 0xff) shl 16) or
                ((p[off + 2].toInt() and 0xff) shl 8) or (p[off + 3].toInt() and 0xff)

        /**
         * The seq is read unsigned, so values at or above 2^31 stay positive as a Long.
         */
        private fun u32l(p: ByteArray, off: Int): Long =
            u32i(p, off).toLong() and 0xffffffffL

        private fun put32(p: ByteArray, off: Int, v: Long) {
            p[off] = (v shr 24).toByte()
            p[off + 1] = (v shr 16).toByte()
            p[off + 2] = (v shr 8).toByte()
            p[off + 3] = v.toByte()
        }

        private fun intToIp(v: Int): ByteArray = byteArrayOf(
            (v shr 24).toByte(),
            (v shr 16).toByte(),
            (v shr 8).toByte(),
            v.toByte(),
        )

        /**
         * Sequence arithmetic wraps modulo 2^32, so 0xffffffff plus 1 gives 0; every seq and ack
         * update goes through here.
         */
        private fun add32(seq: Long, delta: Int): Long = (seq + delta) and 0xffffffffL
    }
}
