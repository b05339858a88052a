/*
 * Checks CryptoManager on both ends of a session: a client derives keys, an exit rebuilt only from
 * the client's exported registration keys decrypts its packed frames, and altered ciphertext or a
 * different secret yields nothing. The second test checks that a PSK identity made under one
 * session's secret verifies only under that secret.
 */
package world.invibe.ximera.shared.crypto

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.TlsWire

/** Runs in Robolectric's sandbox like the other tests, so kotlin.random never initialises android.os.Build outside it. */
@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    /**
     * The secret byte fills the whole 32-byte array, so session(1) and session(2) differ only in
     * key material.
     */
    private fun session(secret: Byte, connId: Int = 77) =
        SessionParameters("s-1", connId, ByteArray(32) { secret }, server = ServerInfo("127.0.0.1", 1, ""))

    @Test
    fun framesPackedInOneRecordRoundTripAndTamperingIsRejected() = runBlocking {
        val client = CryptoManager(session(1)).apply { deriveKeys() }
        // The exit knows the session only from the keys the client registered.
        val exit = CryptoManager.fromRegistrationKeys(session(0), client.exportRegistrationKeys())
        val a = client.encryptPacket("hello".encodeToByteArray(), 5)
        val b = client.encryptPacket(ByteArray(3000) { it.toByte() }, 0)
        // Two encrypted packets are joined and padded as one wire payload, so decryptFrames must
        // split them again.
        val body = TlsWire.padWirePayload(a + b)

        val frames = exit.decryptFrames(body)
        assertEquals(listOf(5, 0), frames.map { it.first })
        assertEquals("hello", frames[0].second.decodeToString())
        assertArrayEquals(ByteArray(3000) { it.toByte() }, frames[1].second)
        assertEquals(77, CryptoManager.sessionConnIdOf(a))

        // Flips one bit 20 bytes before the end of the ciphertext.
        val tampered = a.copyOf().also { it[it.size - 20] = (it[it.size - 20].toInt() xor 1).toByte() }
        assertNull(exit.decryptPacket(tampered))
        assertNull(CryptoManager(session(2)).decryptPacket(a))
        // One bad frame makes the whole payload yield nothing, even the intact second frame.
        assertTrue(exit.decryptFrames(tampered + b).isEmpty())
    }

    @Test
    fun bindIdentityVerifiesOnlyUnderTheSessionKeys() {
        val client = CryptoManager(session(1))
        val identity = client.handshakePskIdentity(77, ticket = null)
        assertEquals(32, identity.size)
        assertTrue(CryptoManager(session(1)).verifyPskIdentity(identity))
        assertFalse(CryptoManager(session(2)).verifyPskIdentity(identity))
    }
}
