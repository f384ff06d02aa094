/*
 * Mutable biometric settings whose defaults are PIN fallback off and three retries.
 */
package com.elvevio.tridentity_headless.model

data class BiometricAuthentication(
    var enableFallbackToPin: Boolean? = false,

    var biometricRetryCount: Int? = 3
)
