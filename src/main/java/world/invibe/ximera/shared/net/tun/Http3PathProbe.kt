package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.sync.Mutex

/**
 * Per-destination probe that rejects QUIC/HTTP3 for paths where it does not
 * work, so the client can fall back to TCP instead of waiting on silence.
 *
 * The first outbound QUIC packet to (dstIP, UDP/443) is forwarded and timed.
 * Any inbound UDP from that host:443 within [probeTimeoutMs] proves the path is
 * alive. If nothing comes back the probe expires, a synthetic ICMP Port
 * Unreachable (built by [IcmpPackets]) is handed back for the TUN read-loop,
 * and the destination is negative-cached so later QUIC packets to it are
 * rejected immediately with the same ICMP reply.
 *
 * Negative caching is time-limited: once an entry expires the destination is
 * probed once more. Any inbound UDP from the host:443 marks it "supported".
 *
 * Deterministic over packets and an injected clock. All state access is
 * guarded by a Mutex taken by spinning on tryLock, so nothing suspends.
 */
class Http3PathProbe(
    /** How long to wait for any inbound UDP before declaring the path silent. */
    private val probeTimeoutMs: Long = PROBE_TIMEOUT_MS,
    /** How long a failed destination stays negatively cached. */
    private val negativeTtlMs: Long = NEGATIVE_TTL_MS,
) {
    /** Outcome of feeding an outbound packet to the probe. */
    data class Outbound(
        val forward: Boolean,
        /** ICMP reject to write back into the TUN read-loop, or null. */
        val tunReply: ByteArray? = null,
        /** Optional human-readable line for the fallback event log. */
        val logLine: String? = null,
    )

    private sealed class DestState {
        /** Probe in flight: a QUIC packet was forwarded at [startedAtMs]. */
        data class Probing(val startedAtMs: Long, val sample: ByteArray) : DestState()
        /** An inbound UDP datagram from this host:443 proved the path works. */
        data object Supported : DestState()
        /** No proof arrived within the timeout; reject QUIC until [untilMs]. */
        data class Unsupported(val untilMs: Long) : DestState()
    }

    private val mutex = Mutex()

    /** server-ip(:443) string ("4:addr" / "6:addr") -> probe state. */
    private val dests = HashMap<String, DestState>()

    /**
     * Feeds an inbound (network -> TUN) packet. Any UDP datagram arriving from
     * a host:443 marks the destination [DestState.Supported].
     */
    fun observeInbound(packet: ByteArray) {
        // Parsing reads only the packet, so it runs outside the lock. Any UDP from a host's port
        // 443 counts, even with no probe pending, and it overwrites an Unsupported entry.
        // Supported entries never expire; only reset clears them.
        val key = serverKey(packet, outbound = false) ?: return
        locked { dests[key] = DestState.Supported }
    }

    /**
     * Decides what to do with an outbound (TUN -> network) packet to (host,443).
     *
     * - non-QUIC outbound is forwarded untouched;
     * - the first QUIC packet to a host starts a probe and is forwarded;
     * - while the probe is pending, or once an inbound answer has proven the
     *   path, QUIC is forwarded;
     * - once the probe has timed out, or while the negative cache is live,
     *   QUIC packets are rejected with an ICMP Port Unreachable to be written
     *   back into the TUN read-loop; an expired negative entry starts a new probe.
     *
     * Probe expiry is evaluated here too, not only in [takeExpiredReplies].
     */
    fun onOutbound(packet: ByteArray, nowMs: Long): Outbound {
        // Non-UDP traffic, ports other than 443 and packets too short to parse are forwarded
        // without taking the lock or creating any state.
        val parsed = parseUdpTo443(packet, outbound = true) ?: return FORWARD
        // UDP/443 without the QUIC fixed bit passes through and never starts a probe.
        if (!looksLikeQuic(parsed.payload)) return FORWARD
        return locked {
            when (val state = dests[parsed.key]) {
                is DestState.Supported -> FORWARD
                is DestState.Unsupported ->
                    if (nowMs < state.untilMs) reject(packet, parsed.key) else {
                        // The re-probe packet is forwarded and its leading bytes replace the old
                        // sample.
                        dests[parsed.key] = DestState.Probing(nowMs, sample(packet))
                        FORWARD
                    }
                is DestState.Probing ->
                    if (nowMs - state.startedAtMs >= probeTimeoutMs) {
                        // The negative TTL counts from when expiry is noticed, not from probe
                        // start. Noticed at 3500, it lasts until 303500. Once this entry exists,
                        // takeExpiredReplies skips it, so no second reply is made for the same
                        // probe.
                        dests[parsed.key] = DestState.Unsupported(nowMs + negativeTtlMs)
                        reject(packet, parsed.key)
                    } else FORWARD
                null -> {
                    dests[parsed.key] = DestState.Probing(nowMs, sample(packet))
                    FORWARD
                }
            }
        }
    }

    /**
     * Finalizes probes past their deadline, moves them to the negative cache
     * and returns one ICMP Port Unreachable per expired QUIC sample.
     */
    fun takeExpiredReplies(nowMs: Long): List<ByteArray> = locked {
        val replies = mutableListOf<ByteArray>()
        val expired = ArrayList<Pair<String, DestState>>()
        // Only Probing entries past the deadline change. Supported and Unsupported entries are
        // left as they are.
        dests.forEach { (key, state) ->
            if (state is DestState.Probing && nowMs - state.startedAtMs >= probeTimeoutMs) {
                expired += key to DestState.Unsupported(nowMs + negativeTtlMs)
                // A null reply still leaves the destination negatively cached; it just adds
                // nothing to the list.
                IcmpPackets.unreachable(state.sample, IcmpPackets.Kind.PortUnreachable)
                    ?.let { replies += it }
            }
        }
        // New states are written after the walk, so the map is not modified while it is being
        // iterated.
        expired.forEach { (key, state) -> dests[key] = state }
        replies
    }

    /** Clears all probe state. */
    fun reset() = locked { dests.clear() }

    private fun reject(packet: ByteArray, key: String): Outbound = Outbound(
        forward = false,
        tunReply = IcmpPackets.unreachable(packet, IcmpPackets.Kind.PortUnreachable),
        logLine = "[HTTP3] Path does not support HTTP/3 for $key — ICMP reject, fallback to TCP",
    )

    /** Executes [block] under the state lock. Never suspends inside. */
    private fun <T> locked(block: () -> T): T {
        // This busy-waits and never suspends. The Mutex is not reentrant, so a block that calls
        // locked again would spin forever.
        while (!mutex.tryLock()) {
        }
        try {
            return block()
        } finally {
            mutex.unlock()
        }
    }

    private class ParsedUdp(val key: String, val payload: ByteArray)

    companion object {
        /** Inbound silence this long after the first QUIC packet means "path broken". */
        const val PROBE_TIMEOUT_MS: Long = 2500

        /** How long a failed destination stays negatively cached. */
        const val NEGATIVE_TTL_MS: Long = 5 * 60_000

        /**
         * Shared by every forwarding result, so no allocation is needed per packet.
         */
        private val FORWARD = Outbound(forward = true)

        /** HTTP/3 runs over UDP/443. */
        private const val HTTP3_PORT = 443

        /**
         * True when the first byte of the UDP payload has the QUIC fixed bit
         * (0x40) set; this holds for both long- and short-header packets.
         */
        internal fun looksLikeQuic(udpPayload: ByteArray): Boolean =
            udpPayload.isNotEmpty() && (udpPayload[0].toInt() and 0x40) != 0

        /** Leading bytes of the packet, kept to build the ICMP reply when the probe expires. */
        private fun sample(packet: ByteArray): ByteArray =
            packet.copyOfRange(0, minOf(packet.size, 64))

        /**
         * Parses a packet and returns the (host,443) key if it is UDP between a
         * host and the HTTP/3 port; [outbound] picks which side is the host
         * (outbound: destination is the host, inbound: source is the host).
         */
        private fun parseUdpTo443(packet: ByteArray, outbound: Boolean): ParsedUdp? {
            val key = serverKey(packet, outbound) ?: return null
            // serverKey must run first. It guarantees the length and protocol bytes that
            // udpPayload reads without bounds checks.
            val payload = udpPayload(packet) ?: return null
            return ParsedUdp(key, payload)
        }

        /** "4:addr" / "6:addr" for the host side of a UDP/443 packet (v4/v6). */
        internal fun serverKey(packet: ByteArray, outbound: Boolean): String? {
            if (packet.isEmpty()) return null
            // The high nibble of byte 0 is the IP version: 0x45 gives 4 and 0x60 gives 6.
            return when ((packet[0].toInt() shr 4) and 0x0F) {
                4 -> ipv4ServerKey(packet, outbound)
                6 -> ipv6ServerKey(packet, outbound)
                else -> null
            }
        }

        private fun ipv4ServerKey(packet: ByteArray, outbound: Boolean): String? {
            // At least 28 bytes are needed before reading the IHL, protocol and ports.
            if (packet.size < IcmpPackets.IPV4_HEADER_LEN + IcmpPackets.UDP_LEN) return null
            // The IHL counts 32-bit words: 0x45 gives 20 bytes and 0x46 gives 24.
            val ihl = (packet[0].toInt() and 0x0F) * 4
            // An IHL below 20 is malformed. The second check makes sure both ports lie inside the
            // packet.
            if (ihl < IcmpPackets.IPV4_HEADER_LEN || packet.size < ihl + IcmpPackets.UDP_LEN) return null
            if (packet[9].toInt() and 0xFF != IcmpPackets.PROTO_UDP) return null
            val dstPort = portAt(packet, ihl + 2)
            val srcPort = portAt(packet, ihl)
            val port = if (outbound) dstPort else srcPort
            if (port != HTTP3_PORT) return null
            val hostOff = if (outbound) IcmpPackets.IPV4_DST_OFFSET else IcmpPackets.IPV4_SRC_OFFSET
            return "4:${ipv4(packet, hostOff)}"
        }

        private fun ipv6ServerKey(packet: ByteArray, outbound: Boolean): String? {
            if (packet.size < IcmpPackets.IPV6_HEADER_LEN + IcmpPackets.UDP_LEN) return null
            // Only UDP placed directly after the fixed 40-byte header is recognised.
            if (packet[6].toInt() and 0xFF != IcmpPackets.PROTO_UDP) return null
            val dstPort = portAt(packet, IcmpPackets.IPV6_HEADER_LEN + 2)
            val srcPort = portAt(packet, IcmpPackets.IPV6_HEADER_LEN)
            val port = if (outbound) dstPort else srcPort
            if (port != HTTP3_PORT) return null
            val hostOff = if (outbound) IcmpPackets.IPV6_DST_OFFSET else IcmpPackets.IPV6_SRC_OFFSET
            return "6:${ipv6(packet, hostOff)}"
        }

        private fun udpPayload(packet: ByteArray): ByteArray? {
            val transportOff: Int = when ((packet[0].toInt() shr 4) and 0x0F) {
                4 -> {
                    val ihl = (packet[0].toInt() and 0x0F) * 4
                    if (packet[9].toInt() and 0xFF != IcmpPackets.PROTO_UDP) return null
                    ihl
                }
                6 -> {
                    if (packet[6].toInt() and 0xFF != IcmpPackets.PROTO_UDP) return null
                    IcmpPackets.IPV6_HEADER_LEN
                }
                else -> return null
            }
            if (packet.size < transportOff + IcmpPackets.UDP_LEN) return null
            // The payload may be empty, and looksLikeQuic then rejects it.
            return packet.copyOfRange(transportOff + IcmpPackets.UDP_LEN, packet.size)
        }

        /**
         * Big-endian: 0x01 0xBB gives 443.
         */
        private fun portAt(packet: ByteArray, offset: Int): Int =
            ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

        private fun ipv4(packet: ByteArray, off: Int): String =
            "${packet[off].toInt() and 0xFF}.${packet[off + 1].toInt() and 0xFF}." +
                "${packet[off + 2].toInt() and 0xFF}.${packet[off + 3].toInt() and 0xFF}"

        private fun ipv6(packet: ByteArray, off: Int): String {
            val sb = StringBuilder(IcmpPackets.IPV6_ADDR_LEN * 2)
            for (i in 0 until IcmpPackets.IPV6_ADDR_LEN) {
                val b = packet[off + i].toInt() and 0xFF
                // Each byte is padded to two hex digits, so keys are 32 characters of fixed width
                // with no separators.
                if (b < 0x10) sb.append('0')
                sb.append(Integer.toHexString(b))
            }
            return sb.toString()
        }
    }
}
