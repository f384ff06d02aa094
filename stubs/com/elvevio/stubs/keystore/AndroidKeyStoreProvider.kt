/*
 * Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore", which
 * Robolectric lacks. It offers the services the SDK asks for (KeyStore "AndroidKeyStore",
 * KeyGenerator AES and HmacSHA256, KeyPairGenerator RSA and EC). Keys are made in software from the
 * KeyGenParameterSpec's alias, key size and EC curve, and kept by alias for the life of the
 * process. They are plain JDK keys (SecretKeySpec, JDK KeyPair), so the JDK's Cipher and Signature
 * take them. Not simulated: user authentication, purposes, block modes and paddings are not
 * enforced, and no SecretKeyFactory/KeyInfo is offered, so a key's security level reads as
 * unreported. getCertificate gives a stand-in certificate that carries only the public key.
 * Whoever plays the device calls AndroidKeyStoreProvider.install() once.
 */
package com.elvevio.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {

    init {
        service("KeyStore", NAME, SoftKeyStore::class.java) { SoftKeyStore() }
        service("KeyGenerator", "AES", SoftKeyGenerator::class.java) { SoftKeyGenerator("AES", 128) }
        service("KeyGenerator", "HmacSHA256", SoftKeyGenerator::class.java) { SoftKeyGenerator("HmacSHA256", 256) }
        service("KeyPairGenerator", "RSA", SoftKeyPairGenerator::class.java) { SoftKeyPairGenerator("RSA", 2048) }
        service("KeyPairGenerator", "EC", SoftKeyPairGenerator::class.java) { SoftKeyPairGenerator("EC", 256) }
    }

    private fun service(type: String, algorithm: String, impl: Class<*>, make: () -> Any) {
        putService(object : Service(this, type, algorithm, impl.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })
    }

    /** One alias: a secret key, or a private key with its certificate, or a certificate alone. */
    class Entry(val key: Key?, val certificate: Certificate?, val created: Date = Date())

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The keys of this process, by alias. */
        @JvmStatic
        val entries: MutableMap<String, Entry> = ConcurrentHashMap()

        /**
         * Registers the provider unless this class already is. A provider of that name loaded by
         * another class loader (an earlier Robolectric sandbox) is replaced.
         */
        @JvmStatic
        fun install(): Provider {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreProvider) return existing
            if (existing != null) Security.removeProvider(NAME)
            return AndroidKeyStoreProvider().also { Security.addProvider(it) }
        }

        /** Forgets every key, as a reinstalled app would find the key store. */
        @JvmStatic
        fun clearKeys() = entries.clear()
    }
}

/** Carries a public key where the SDK reads KeyStore.getCertificate(alias).publicKey. */
class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw SignatureException("stand-in certificate has no signature")
    override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
    override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
    override fun getPublicKey(): PublicKey = key
}

class SoftKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreProvider.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the Android Keystore cannot be stored to a stream")

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries[alias]?.let { e -> if (e.key is PrivateKey && e.certificate != null) arrayOf(e.certificate) else null }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
        val e = entries[alias] ?: return null
        return when (val key = e.key) {
            is SecretKey -> KeyStore.SecretKeyEntry(key)
            is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(e.certificate))
            else -> e.certificate?.let { KeyStore.TrustedCertificateEntry(it) }
        }
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = AndroidKeyStoreProvider.Entry(key, chain?.firstOrNull())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("encoded key entries are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        entries[alias] = AndroidKeyStoreProvider.Entry(null, cert)
    }

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries[alias]?.key != null
    override fun engineIsCertificateEntry(alias: String): Boolean = entries[alias]?.let { it.key == null } ?: false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.certificate == cert }?.key
}

/** Like the device's generator: it needs a KeyGenParameterSpec and stores the key under its alias. */
class SoftKeyGenerator(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required, got $params")
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: throw IllegalStateException("Not initialized")
        val bits = if (s.keySize > 0) s.keySize else defaultBits
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, algorithm)
        AndroidKeyStoreProvider.entries[s.keystoreAlias] = AndroidKeyStoreProvider.Entry(key, null)
        return key
    }
}

/** Makes the pair with the JDK's generator and stores it under the spec's alias. */
class SoftKeyPairGenerator(private val algorithm: String, private val defaultBits: Int) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw IllegalArgumentException("Cannot initialize without a KeyGenParameterSpec")
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required, got $params")
        if (random != null) this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val s = spec ?: throw IllegalStateException("Not initialized")
        val bits = if (s.keySize > 0) s.keySize else defaultBits
        val params = s.algorithmParameterSpec ?: if (algorithm == "EC") {
            ECGenParameterSpec(if (bits == 521) "secp521r1" else "secp${bits}r1")
        } else {
            RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4)
        }
        val jdkProvider = Security.getProviders("KeyPairGenerator.$algorithm").first { it.name != AndroidKeyStoreProvider.NAME }
        val pair = KeyPairGenerator.getInstance(algorithm, jdkProvider).apply { initialize(params, random) }.generateKeyPair()
        AndroidKeyStoreProvider.entries[s.keystoreAlias] =
            AndroidKeyStoreProvider.Entry(pair.private, PublicKeyCertificate(pair.public))
        return pair
    }
}
