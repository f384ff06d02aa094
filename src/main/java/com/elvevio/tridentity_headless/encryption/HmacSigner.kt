package com.elvevio.tridentity_headless.encryption

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

abstract class HmacSigner {
    companion object {

        /**
         * Computes an HMAC-SHA256 over the UTF-8 bytes of `data`, using the
         * Base64-decoded key derived from `base64Secret`.
         * Returns the resulting signature as a Base64-encoded string.
         */

         @JvmStatic
         fun computeHmacSha256Base64(data: String, base64Secret: String): String {
            // base64Secret must be valid Base64. An empty decoded key makes SecretKeySpec throw
            // IllegalArgumentException.
            val keyBytes = Base64.getDecoder().decode(base64Secret)
            // A fresh Mac per call, because Mac instances are not thread-safe.
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(keyBytes, "HmacSHA256")
            mac.init(secretKey)
            val signatureBytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            // The 32-byte HMAC-SHA256 output encodes to 44 Base64 characters.
            return Base64.getEncoder().encodeToString(signatureBytes)
        }

        @JvmStatic
        fun generateHash(data: String, base64Secret: String): String = computeHmacSha256Base64(data, base64Secret)
    }
}
