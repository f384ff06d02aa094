/*
 * Decrypts AES-GCM data with one AndroidKeyStore key kept under my_key_alias, and creates that key
 * on first use. getOrCreateKey caches the key in a volatile field and uses double-checked locking
 * on lock, so concurrent callers share one keystore lookup or generation. clearKey drops the cache
 * under the same lock, so the next call reloads the key from the keystore.
 */
package com.elvevio.tridentity_headless.util

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Log
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptoUtil {
  /**
   * Volatile so that a key written inside the lock is visible to the unlocked fast-path read in
   * getOrCreateKey.
   */
  @Volatile
  private var cachedKey: SecretKey? = null
  private val lock = Any()

  /**
   * Expects the IV used at encryption and ciphertext with its 128-bit GCM tag appended. A wrong
   * key or IV, or altered data, makes doFinal throw instead of returning text. Data encrypted
   * before a key was regenerated therefore cannot be read.
   */
  fun decrypt(iv: ByteArray, encryptedData: ByteArray): String {
    val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val spec = GCMParameterSpec(128, iv)
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
    val decrypted = cipher.doFinal(encryptedData)
    return String(
      decrypted,
      Charset.forName("UTF-8")
    )
  }

  fun getOrCreateKey(): SecretKey {

    val existing = cachedKey
    if (existing != null) {
      return existing
    }

    // Second check inside the lock, because another thread may have stored the key while this one
    // waited.
    synchronized(lock) {
      val rechecked = cachedKey
      if (rechecked != null) {
        return rechecked
      }

      try {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)

        val entry = ks.getEntry("my_key_alias", null) as? KeyStore.SecretKeyEntry
        val key = entry?.secretKey

        if (key != null) {
          cachedKey = key
          return key
        } else {

          clearKey()
          // No entry exists under the alias, so a GCM key with no padding is generated for both
          // encrypt and decrypt; the keystore keeps it under the alias for later lookups.
          val keyGen: KeyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
          )
          val spec: KeyGenParameterSpec =
            KeyGenParameterSpec.Builder(
              "my_key_alias",
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build()

          keyGen.init(spec)
          val newKey = keyGen.generateKey()
          cachedKey = newKey
          return newKey
        }
      } catch (e: Exception) {
        // Only KeyPermanentlyInvalidatedException on API 23 and above is recovered, by deleting
        // the entry and generating a fresh key, which makes old ciphertext unreadable; any other
        // exception is rethrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (e is KeyPermanentlyInvalidatedException) {
            Log.w("CryptoUtil", "KeyStore key invalidated - regenerating. Data loss expected: ${e.message}")
            clearKey()
            try {
              val ks = KeyStore.getInstance("AndroidKeyStore")
              ks.load(null)
              ks.deleteEntry("my_key_alias")
            } catch (ex: Exception) {
              // ignore cleanup errors
            }
            clearKey()
            val keyGen: KeyGenerator = KeyGenerator.getInstance(
              KeyProperties.KEY_ALGORITHM_AES,
              "AndroidKeyStore"
            )
            val spec: KeyGenParameterSpec =
              KeyGenParameterSpec.Builder(
                "my_key_alias",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
              )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            keyGen.init(spec)
            val newKey = keyGen.generateKey()
            cachedKey = newKey
            return newKey
          }
        }
        throw e
      }
    }
  }

  fun clearKey() {
    synchronized(lock) {
      cachedKey = null
    }
  }
}
