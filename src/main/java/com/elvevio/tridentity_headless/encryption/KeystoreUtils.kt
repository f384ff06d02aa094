/*
 * Creates, looks up and removes RSA key pairs held in the Android Keystore under string aliases,
 * and uses them to encrypt, decrypt, sign and verify data. Keys are made by generateRSAKeyPair and
 * read back by getKeyPair, which the Base64 public-key export builds on. The crypto helpers take
 * keys as arguments, so callers fetch a pair first and pass its halves in. Every method catches
 * exceptions and returns null, false or an empty string instead of throwing, so callers must check
 * results.
 */
package com.elvevio.tridentity_headless.encryption

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.Keep
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import javax.crypto.Cipher

@Keep
object KeystoreUtils {

    private const val TAG = "KeystoreUtils"
    /**
     * The same provider name is used for KeyPairGenerator and KeyStore, so keys generated here can
     * be found by the lookup, delete and exists methods.
     */
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Generates an RSA key pair and stores it in Android Keystore.
     * If requireAuth is true, user authentication will be required to use the private key.
     */
    @JvmStatic
    fun generateRSAKeyPair(
        keyAlias: String,
        requireAuth: Boolean = true,
        validityDuration: Int = 15
    ): KeyPair? {
        return try {
            // Binding the generator to the Keystore provider makes generateKeyPair store the new
            // entry under keyAlias rather than only returning it.
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
            
            // The keystore allows only the listed purposes, digests and paddings, and these cover
            // the OAEP SHA-256 cipher and SHA256withRSA signature used below.
            val specBuilder = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or 
                KeyProperties.PURPOSE_DECRYPT or 
                KeyProperties.PURPOSE_SIGN or 
                KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                .setKeySize(2048)

            // With the defaults, the private key is usable for 15 seconds after the user
            // authenticates; generateKeyAfterAuth passes 300. When requireAuth is false,
            // validityDuration is ignored.
            if (requireAuth) {
                specBuilder.setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(validityDuration)
            }

            kpg.initialize(specBuilder.build())
            kpg.generateKeyPair()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Retrieves an RSA key pair from Android Keystore.
     */
    @JvmStatic
    fun getKeyPair(keyAlias: String): KeyPair? {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)

            if (ks.containsAlias(keyAlias)) {
                // A null password is passed. The entry must be a private key; any other entry type
                // makes the safe cast yield null, and the method then returns null.
                val privateKey = ks.getKey(keyAlias, null) as? PrivateKey
                // The public half comes from the certificate stored with the entry.
                val publicKey = ks.getCertificate(keyAlias)?.publicKey

                if (privateKey != null && publicKey != null) {
                    KeyPair(publicKey, privateKey)
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getPublickey(keyAlias: String): String {
        // Yields an empty string when no key pair exists under the alias.
        return getKeyPair(keyAlias)?.public?.let {
            publicKeyToBase64(it).toString()
        }?: ""
    }

    /**
     * Deletes a key from the keystore.
     */
    @JvmStatic
    fun deleteKey(keyAlias: String): Boolean {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            // True means an entry was actually removed; an absent alias gives false.
            if (ks.containsAlias(keyAlias)) {
                ks.deleteEntry(keyAlias)
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if a key exists in the keystore.
     */
    @JvmStatic
    fun keyExists(keyAlias: String): Boolean {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            ks.containsAlias(keyAlias)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Encrypts data using the public key.
     */
    @JvmStatic
    fun encryptRSA(publicKey: PublicKey, data: ByteArray): ByteArray? {
        return try {
            // OAEP with SHA-256 on a 2048-bit key limits plaintext to 256 - 2×32 - 2 = 190 bytes.
            // Longer data throws, so the result is null.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            cipher.doFinal(data)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decrypts data using the private key.
     */
    @JvmStatic
    fun decryptRSA(privateKey: PrivateKey, encryptedData: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // The padding must match encryptRSA's. A wrong key or altered ciphertext ends in null.
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            cipher.doFinal(encryptedData)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Signs data using the private key.
     */
    @JvmStatic
    fun signData(privateKey: PrivateKey, data: ByteArray): String? {
        return try {
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(privateKey)
            signature.update(data)
            // A 2048-bit key gives a 256-byte signature, which encodes to 344 Base64 characters.
            Base64.getEncoder().encodeToString(signature.sign())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Verifies a Base64-encoded signature using the public key.
     */
    @JvmStatic
    fun verifySignature(publicKey: PublicKey, data: ByteArray, signatureBytes: ByteArray?): Boolean {
        return try {
            // Expects the bytes of a Base64 text such as signData returns, not raw signature
            // bytes. A decoding failure is caught, so false means either a mismatch or malformed
            // input.
            val signature = Base64.getDecoder().decode(signatureBytes)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(data)
            sig.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Converts a public key to Base64 string.
     */
    @JvmStatic
    fun publicKeyToBase64(publicKey: PublicKey): String? {
        return try {
            // For RSA keys, encoded gives the DER form of the public key.
            Base64.getEncoder().encodeToString(publicKey.encoded)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads details of the key pair without logging them.
     */
    @JvmStatic
    fun logKeyInfo(keyPair: KeyPair) {
            val privateKey = keyPair.private
            val publicKey = keyPair.public

            privateKey.algorithm
            privateKey.format
            publicKey.algorithm
            publicKey.format
            publicKeyToBase64(publicKey)
    }

    /**
     * Generates a key only when the fixed alias is absent, so repeated calls keep the existing
     * key. A failed generation leaves nothing behind.
     */
    fun generateKeyAfterAuth() {
        if (!keyExists("\$3CUR3K3Y")) {
            val keyPair = generateRSAKeyPair("\$3CUR3K3Y", validityDuration = 300)
            keyPair?.let { logKeyInfo(it) }
        }
    }

}
