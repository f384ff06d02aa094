package com.elvevio.tridentity_headless.encryption

/**
 * The name the repositories and interceptors use for EcKeyProvider: one EC key pair, the shared
 * secret derived from the server's public key, and encryption and decryption with it.
 */
typealias EncryptionHelper = EcKeyProvider
