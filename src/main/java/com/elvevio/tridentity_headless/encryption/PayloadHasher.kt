package com.elvevio.tridentity_headless.encryption

/**
 * The name the transaction repository uses for HmacSigner: the HMAC-SHA256 hash of a payload.
 */
typealias PayloadHasher = HmacSigner
