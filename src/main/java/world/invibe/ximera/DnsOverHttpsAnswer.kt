/*
 * Passes one DNS query to the service's DNS-over-HTTPS answer routine, with a PacketWriter bound
 * to this TUN stream and lock.
 */
package world.invibe.ximera

import java.io.FileOutputStream

class DnsOverHttpsAnswer(
    private val service: XimeraVpnService,
    private val query: ByteArray,
    private val tunLock: Any,
    private val tunOut: FileOutputStream
) {
    suspend operator fun invoke() { service.answerDnsOverHttps(query, PacketWriter(tunLock, tunOut)) }
}
