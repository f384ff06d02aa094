package com.elvevio.tridentity_headless.encryption

/**
 * The name NetworkClient uses for TokenInterceptor, which encrypts request bodies with the shared
 * secret.
 */
typealias EncryptionInterceptor = TokenInterceptor
