/*
 * Groups three nullable view settings, push, pushBiometric and biometric, which share one default.
 */
package com.elvevio.tridentity_headless.model

data class AuthenticationView(
    var push: String? = "overlay", // default - overlay
    var pushBiometric: String? = "overlay",
    var biometric: String? = "overlay"
)
