/*
 * Signs transaction payload strings with an ML-DSA key pair kept by MlDsaKeystoreBackedStorage,
 * and returns the stored public key as Base64. Every crypto step first calls resolveProvider. It
 * picks a BouncyCastle provider that can build an ML-DSA-65 key generator, trying the globally
 * registered "BC" provider first, then a cached standalone instance, then a new one.
 * ensureKeyMaterialAfterAuth goes through getOrCreateKeyPair, which loads an existing pair or
 * generates and stores a new one. signPayload only loads, so it returns null until a pair has been
 * stored. One companion ReentrantLock, shared by all instances, serializes provider resolution,
 * key loading and key creation.
 */
package com.elvevio.tridentity_headless.encryption

import android.content.Context
import android.util.Log
import com.elvevio.tridentity_headless.util.AnalyticsEvent
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.security.Signature
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.bouncycastle.jce.provider.BouncyCastleProvider

class MlDsaTxnPayloadSecurity(context: Context) {

    /**
     * Only the application context is kept, so a passed Activity is not retained by this object.
     */
    private val context = context.applicationContext

    companion object {
        /**
         * Shared by every instance. Being reentrant lets signPayload and getOrCreateKeyPair call
         * resolveProvider while they already hold it.
         */
        private val lock = ReentrantLock()

        /**
         * Standalone provider, cached only when the global "BC" provider cannot produce ML-DSA; it
         * is written only under lock.
         */
        @Volatile
        private var bcProvider: BouncyCastleProvider? = null

        private val SIGNATURE_ALGORITHMS = listOf("ML-DSA-44", "ML-DSA-87")

        /**
         * Each candidate is probed by requesting an ML-DSA-65 KeyPairGenerator, and the first that
         * succeeds is returned. If neither passes, a new provider is cached and returned even when
         * its own probe throws, so callers meet that failure at their own getInstance call.
         */
        fun resolveProvider(): Provider = lock.withLock {
            val bc = Security.getProvider("BC")
            if (bc != null && try {
                    KeyPairGenerator.getInstance("ML-DSA-65", bc)
                    true
                } catch (_: Exception) {
                    false
                }
            ) return@withLock bc

            // A standalone instance created on an earlier call is reused rather than rebuilt.
            bcProvider?.let { p ->
                if (try {
                        KeyPairGenerator.getInstance("ML-DSA-65", p)
                        true
                    } catch (_: Exception) {
                        false
                    }
                ) return@withLock p
            }

            val fresh = BouncyCastleProvider()
            bcProvider = fresh
            try {
                KeyPairGenerator.getInstance("ML-DSA-65", fresh)
                // The warning is logged only when the fresh provider does support ML-DSA.
                Log.w(
                    "MlDsaTxnPayloadSecurity",
                    "Global BC lacks ML-DSA; using standalone BouncyCastleProvider from classpath for txn signing only"
                )
            } catch (_: Exception) {
            }
            return@withLock fresh
        }
    }

    /**
     * Returns null in three cases: no key is stored (also logged as a high-severity failure),
     * encoding gives a blank string, or reading throws.
     */
    fun getPublicKeyBase64(): String? {
        return try {
            val pub = MlDsaKeystoreBackedStorage.readPublicKey(context)
            if (pub == null) {
                LoggingUtils.kibanaLogging(
                    context, AnalyticsEvent(
                        "MlDsaKeyMaterial",
                        "publicKey missing from disk — registration API will reject",
                        Severity.High,
                        EventType.Error,
                        Status.Failure
                    )
                )
                return null
            }
            java.util.Base64.getEncoder().encodeToString(pub).ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Signs the UTF-8 bytes of the given string and returns the Base64 signature, or null. This
     * method never generates keys, so getOrCreateKeyPair must have stored a pair before this can
     * succeed.
     */
    fun signPayload(payLoadHash: String): String? {
        val privateKey = try {
            // Loading runs under the shared lock, so it cannot interleave with getOrCreateKeyPair
            // storing a new pair.
            lock.withLock {
                val provider = resolveProvider()
                MlDsaKeystoreBackedStorage.loadKeyPair(context, provider)?.private
            }
        } catch (e: Exception) {
            LoggingUtils.kibanaLogging(
                context, AnalyticsEvent(
                    "MlDsaSigning",
                    "key load failed (${e.javaClass.simpleName})",
                    Severity.High,
                    EventType.Error,
                    Status.Failure
                )
            )
            null
        }

        // Reached both when storage returns null and when loading threw, so a load exception
        // produces two failure events.
        if (privateKey == null) {
            LoggingUtils.kibanaLogging(
                context, AnalyticsEvent(
                    "MlDsaSigning",
                    "no private key — biometric auth or re-registration required",
                    Severity.High,
                    EventType.Error,
                    Status.Failure
                )
            )
            return null
        }

        return try {
            // Resolved again outside the lock; resolveProvider takes the lock itself.
            val provider = resolveProvider()
            val signature = Signature.getInstance("ML-DSA", provider)
            signature.initSign(privateKey)
            signature.update(payLoadHash.toByteArray(Charsets.UTF_8))
            java.util.Base64.getEncoder().encodeToString(signature.sign())
        } catch (_: Exception) {
            // Any signing failure reaches the caller only as a null result.
            null
        }
    }

    /** Diagnostic: verify signature against stored X.509 public key (disk-backed). */
    fun verifySignature(payLoadHash: String, signatureBase64: String) {
        // Returns without doing anything when no public key is stored. The key is rebuilt from its
        // X.509 encoding with an ML-DSA-65 KeyFactory.
        val provider = resolveProvider()
        val pub = MlDsaKeystoreBackedStorage.readPublicKey(context) ?: return
        try {
            val pk = java.security.KeyFactory.getInstance("ML-DSA-65", provider)
                .generatePublic(java.security.spec.X509EncodedKeySpec(pub))
            Signature.getInstance("ML-DSA", provider).apply {
                initVerify(pk)
                update(payLoadHash.toByteArray(Charsets.UTF_8))
                // trim lets surrounding whitespace or a trailing newline in the Base64 input still
                // decode.
                verify(java.util.Base64.getDecoder().decode(signatureBase64.trim()))
            }
        } catch (_: Exception) {
        }
    }

    fun publicKeySpkiBase64OrNull(): String? = getPublicKeyBase64()

    fun signPayloadHashBase64(payLoadHash: String): String? = signPayload(payLoadHash)

    fun verifyPayloadHashLocally(payLoadHash: String, signatureBase64: String) =
        verifySignature(payLoadHash, signatureBase64)

    /**
     * Makes sure a key pair exists via getOrCreateKeyPair and logs the outcome, including the
     * encoded public key length on success. Exceptions are caught and logged, never thrown to the
     * caller.
     */
    fun ensureKeyMaterialAfterAuth() {
        try {
            val kp = getOrCreateKeyPair()
            if (kp == null) {
                LoggingUtils.kibanaLogging(
                    context, AnalyticsEvent(
                        "MlDsaKeyMaterial",
                        "ensureKeyMaterialAfterAuth failed — wrap/store error after biometric auth",
                        Severity.High,
                        EventType.Error,
                        Status.Failure
                    )
                )
            } else {
                LoggingUtils.kibanaLogging(
                    context, AnalyticsEvent(
                        "MlDsaKeyMaterial",
                        "ensureKeyMaterialAfterAuth ok pubLen=${kp.public.encoded.size}",
                        Severity.Low,
                        EventType.Info,
                        Status.Success
                    )
                )
            }
        } catch (e: Exception) {
            LoggingUtils.kibanaLogging(
                context, AnalyticsEvent(
                    "MlDsaKeyMaterial",
                    "ensureKeyMaterialAfterAuth exception (${e.javaClass.simpleName})",
                    Severity.High,
                    EventType.Error,
                    Status.Failure
                )
            )
        }
    }

    /**
     * Load-or-create under the shared lock, so two concurrent callers cannot each generate and
     * store a different pair. A generated pair is returned only if storeKeyPair reports success; a
     * store failure or any exception gives null.
     */
    fun getOrCreateKeyPair(): KeyPair? {
        return lock.withLock {
            try {
                val provider = resolveProvider()
                // 1. Try loading existing pair first
                MlDsaKeystoreBackedStorage.loadKeyPair(context, provider)?.let { return@withLock it }

                // 2. If missing, generate and store
                val generated = KeyPairGenerator.getInstance("ML-DSA-65", provider).generateKeyPair()
                val ok = MlDsaKeystoreBackedStorage.storeKeyPair(context, generated)
                if (ok) return@withLock generated
                null
            } catch (_: Exception) {
                null
            }
        }
    }
}
