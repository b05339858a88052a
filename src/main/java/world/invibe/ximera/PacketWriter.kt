/*
 * Adapts TUN writing to a plain (ByteArray) -> Unit callback, passing the shared lock.
 */
package world.invibe.ximera

import java.io.FileOutputStream

class PacketWriter(private val tunLock: Any, private val tunOut: FileOutputStream) : (ByteArray) -> Unit {
    override fun invoke(response: ByteArray) { TunWriter.writeToTun(tunLock, tunOut, response) }
}
