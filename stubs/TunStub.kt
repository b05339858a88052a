// Stand-in for the kernel TUN device, used by runs and tests under Robolectric, where
// VpnService.Builder.establish() has no kernel behind it. Installed as
// XimeraVpnService.tunStandIn, it hands the service the TUN's two ends as streams; the far end
// (this class) is read and written by a test as the OS would: one IP packet per read or write.
package world.invibe.ximera.stubs

import android.net.VpnService
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import world.invibe.ximera.XimeraVpnService

class TunStub : AutoCloseable {
    /** Packets the "OS" sends into the VPN (apps' traffic), read by the service. */
    private val toService = LinkedBlockingDeque<ByteArray>()
    /** Packets the service writes to the TUN (replies for the apps). */
    private val fromService = LinkedBlockingQueue<ByteArray>()

    @Volatile var opened = 0
        private set
    @Volatile var closed = false
        private set
    /** The builder of the last TUN the service asked for (routes, DNS, apps). */
    @Volatile var lastBuilder: VpnService.Builder? = null
        private set

    fun install(): TunStub {
        XimeraVpnService.tunStandIn = { builder -> open(builder) }
        return this
    }

    private fun open(builder: VpnService.Builder): Pair<FileInputStream, FileOutputStream> {
        lastBuilder = builder
        opened++
        closed = false
        val input = object : FileInputStream(FileDescriptor()) {
            @Volatile private var done = false

            override fun read(b: ByteArray): Int = read(b, 0, b.size)

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                while (!done) {
                    val p = toService.poll(50, TimeUnit.MILLISECONDS) ?: continue
                    // Closed while waiting: the packet belongs to the next TUN.
                    if (done) toService.putFirst(p).also { return -1 }
                    val n = minOf(len, p.size)
                    p.copyInto(b, off, 0, n)
                    return n
                }
                // Once this stream is closed, read returns -1, where a FileInputStream on a closed
                // descriptor throws IOException instead.
                return -1
            }

            override fun close() {
                done = true
                closed = true
            }
        }
        val output = object : FileOutputStream(FileDescriptor()) {
            override fun write(b: ByteArray) = write(b, 0, b.size)

            override fun write(b: ByteArray, off: Int, len: Int) {
                if (closed) throw IOException("TUN closed")
                fromService.put(b.copyOfRange(off, off + len))
            }

            override fun close() {
                closed = true
            }
        }
        return input to output
    }

    /** An app sends [packet] (one IP packet) into the tunnel. */
    fun send(packet: ByteArray) {
        toService.put(packet.copyOf())
    }

    /** Next packet the service wrote to the TUN, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 5_000): ByteArray? = fromService.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /** Next packet matching [accept], skipping others, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 5_000, accept: (ByteArray) -> Boolean): ByteArray? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            val p = receive(left) ?: return null
            if (accept(p)) return p
        }
    }

    override fun close() {
        XimeraVpnService.tunStandIn = null
    }
}
