/*
 * Reads one packet from the TUN into the buffer's backing array and returns its byte count.
 */
package world.invibe.ximera

import java.io.FileInputStream
import java.nio.ByteBuffer

class TunReadLength(private val tunIn: FileInputStream, private val buffer: ByteBuffer) {
    // Returns -1 when the read fails.
    suspend operator fun invoke(): Int = try { tunIn.read(buffer.array()) } catch (e: Exception) { -1 }
}
