/*
 * Checks a purchase on the device. The base64 key is decoded into an X.509 RSA public key, then a
 * SHA1withRSA verifier checks the signature over the signed data's bytes. A bad key surfaces as
 * IOException, while a bad signature gives false.
 */
package app.billing.iap

import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks on the device that a purchase was signed by the store, with the app's base64 RSA public key.
 */
object PurchaseSecurity {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * False when the key, the data or the signature is empty, or the signature does not match.
     * Throws IOException when the key can't be read.
     */
    @Throws(IOException::class)
    fun verifyPurchaseSelf(base64PublicKey: String?, signedData: String?, signature: String?): Boolean {
        // Any null or empty input returns false before the key is parsed, so none of these inputs
        // throws.
        if (base64PublicKey.isNullOrEmpty() || signedData.isNullOrEmpty() || signature.isNullOrEmpty()) {
            return false
        }
        val key = generatePublicKey(base64PublicKey)
        return verify(key, signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            // A key that is not valid base64 throws IllegalArgumentException, which becomes an
            // IOException like a bad key spec.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA implementation is rethrown unchecked rather than reported as a bad
            // key.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key encoding: $e")
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // A signature that is not valid base64 counts as a mismatch, not an error.
            return false
        }
        return try {
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            // toByteArray encodes the data as UTF-8, and these are the bytes the signature must
            // cover.
            verifier.update(signedData.toByteArray())
            verifier.verify(signatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // A key that can't be used for verifying, or a malformed signature, gives false
            // instead of throwing.
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
