package com.elvevio.tridentity_headless.encryption

import java.security.GeneralSecurityException

/**
 * Thrown when the Keystore holds a key only in software where a hardware-backed key is required.
 */
class KeystoreRejectedKeyException : GeneralSecurityException("software-backed Keystore key rejected")
