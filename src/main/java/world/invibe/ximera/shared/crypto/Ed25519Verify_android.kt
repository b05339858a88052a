/*
 * Checks an Ed25519 signature against a hex public key, normalising the key to DER SPKI once
 * before either provider sees it.
 */
package world.invibe.ximera.shared.crypto

import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Verifies with the default JCA providers first; on any failure retries with Bouncy Castle.
 */
fun verifyEd25519(publicKeySpkiHex: String, message: ByteArray, signature: ByteArray): Boolean {
    // This runs outside both try blocks, so malformed hex throws to the caller instead of
    // returning false.
    val der = Ed25519Keys.toSpkiDer(publicKeySpkiHex)
    try {
        val kf = KeyFactory.getInstance("Ed25519")
        val pub = kf.generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(pub)
        verifier.update(message)
        // A signature that simply fails to verify returns false here; only an exception leads to
        // the Bouncy Castle retry.
        return verifier.verify(signature)
    } catch (_: Exception) {
        if (Security.getProvider("BC") == null) {
            // Registration is process-wide, so later calls find the provider already present.
            Security.addProvider(BouncyCastleProvider())
        }
    }
    return try {
        val kf = KeyFactory.getInstance("Ed25519", "BC")
        val pub = kf.generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("Ed25519", "BC")
        verifier.initVerify(pub)
        verifier.update(message)
        verifier.verify(signature)
    } catch (_: Exception) {
        // Any provider error in the retry is reported as a failed verification, not thrown.
        false
    }
}
