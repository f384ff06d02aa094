/*
 * Pairs ciphertext bytes with the initialization vector used to produce them.
 */
package com.elvevio.tridentity.sdk.utils

internal data class EncryptedData(
    val ciphertext: ByteArray,
    val initializationVector: ByteArray
)
